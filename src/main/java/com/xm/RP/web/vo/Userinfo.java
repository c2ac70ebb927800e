/*
 * Bean for one attendee: the address of the card at their seat, plus up to five text values a
 * layout can place on it.
 */
package com.xm.RP.web.vo;

/** 与会人员及其座位上的桌牌 */
public class Userinfo {
	/**
	 * Also names the rendered image: the tests read back nodeIp + ".jpg" from the output folder.
	 */
	private String nodeIp; // 桌牌的 IP
	private String elementNo1; // 姓名
	private String elementNo2; // 单位
	private String elementNo3; // 职务
	/**
	 * Elements 4 and 5 have no fixed meaning here, and the tests' helper leaves them null.
	 */
	private String elementNo4;
	private String elementNo5;

	public String getNodeIp() {
		return nodeIp;
	}

	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}

	public String getElementNo1() {
		return elementNo1;
	}

	public void setElementNo1(String elementNo1) {
		this.elementNo1 = elementNo1;
	}

	public String getElementNo2() {
		return elementNo2;
	}

	public void setElementNo2(String elementNo2) {
		this.elementNo2 = elementNo2;
	}

	public String getElementNo3() {
		return elementNo3;
	}

	public void setElementNo3(String elementNo3) {
		this.elementNo3 = elementNo3;
	}

	public String getElementNo4() {
		return elementNo4;
	}

	public void setElementNo4(String elementNo4) {
		this.elementNo4 = elementNo4;
	}

	public String getElementNo5() {
		return elementNo5;
	}

	public void setElementNo5(String elementNo5) {
		this.elementNo5 = elementNo5;
	}
}
