/*
 * Reads attendee records from the UTF-8 JSON file named by the second argument, passes them to
 * createLayoutImage with the layout path from the first argument, and prints the returned message.
 */
import com.alibaba.fastjson.JSON;
import com.xm.RP.web.service.impl.LayoutTemplateServiceImpl;
import com.xm.RP.web.vo.Userinfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** 调用方示例：java RefreshCards.java LAYOUT_JSON USERS_JSON，刷新与会人员的桌牌并打印结果 */
public class RefreshCards {
	public static void main(String[] args) throws Exception {
		String usersJson = Files.readString(Path.of(args[1]), StandardCharsets.UTF_8);
		List<Userinfo> users = JSON.parseArray(usersJson, Userinfo.class);
		System.out.println(LayoutTemplateServiceImpl.createLayoutImage(users, args[0]));
	}
}
