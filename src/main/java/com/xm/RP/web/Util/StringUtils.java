/*
 * Holds one static test that compares by equals, so spaces are not empty.
 */
package com.xm.RP.web.Util;

public class StringUtils {

	/** null 或空字符串为空；其他对象（Integer、JSONObject 等）不为空 */
	public static boolean isEmpty(Object obj) {
		return obj == null || "".equals(obj);
	}
}
