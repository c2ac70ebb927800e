/*
 * Plain bean for one text element of a card layout. fastjson fills it from JSON arrays with
 * capitalised keys such as ElementNo and EleStartPoint, and the tests hand the parsed list to
 * createimage.
 */
package com.xm.RP.web.vo;

/** 排版模板中的一个文字元素（layouttemplate.detail） */
public class Detail {
	/**
	 * In the tests, "20,30" with width 200 and height 60 spans x 30 to 230 and y 20 to 80, which
	 * is the box their pixel counts check.
	 */
	private String eleStartPoint; // "top,left"，像素
	private Integer eleHeight;
	private Integer eleWidth;
	private Integer horizontalAlign; // 1 居左，2 居中，3 居右
	private Integer textSize;
	/**
	 * Written without a leading #, as "FF0000" for red in the tests.
	 */
	private String textColor; // 十六进制 RRGGBB
	private String textFont;
	private Integer elementNo; // 1 姓名，2 职务（ElementNo3），3 单位（ElementNo2），4、5
	private Integer ifShow; // 0 不显示
	private Integer isBold; // 1 粗体
	/**
	 * The fields are boxed, so a key missing from the JSON leaves null; most test elements omit
	 * IsItalic.
	 */
	private Integer isItalic; // 1 斜体

	public String getEleStartPoint() {
		return eleStartPoint;
	}

	public void setEleStartPoint(String eleStartPoint) {
		this.eleStartPoint = eleStartPoint;
	}

	public Integer getEleHeight() {
		return eleHeight;
	}

	public void setEleHeight(Integer eleHeight) {
		this.eleHeight = eleHeight;
	}

	public Integer getEleWidth() {
		return eleWidth;
	}

	public void setEleWidth(Integer eleWidth) {
		this.eleWidth = eleWidth;
	}

	public Integer getHorizontalAlign() {
		return horizontalAlign;
	}

	public void setHorizontalAlign(Integer horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public Integer getTextSize() {
		return textSize;
	}

	public void setTextSize(Integer textSize) {
		this.textSize = textSize;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getTextFont() {
		return textFont;
	}

	public void setTextFont(String textFont) {
		this.textFont = textFont;
	}

	public Integer getElementNo() {
		return elementNo;
	}

	public void setElementNo(Integer elementNo) {
		this.elementNo = elementNo;
	}

	public Integer getIfShow() {
		return ifShow;
	}

	public void setIfShow(Integer ifShow) {
		this.ifShow = ifShow;
	}

	public Integer getIsBold() {
		return isBold;
	}

	public void setIsBold(Integer isBold) {
		this.isBold = isBold;
	}

	public Integer getIsItalic() {
		return isItalic;
	}

	public void setIsItalic(Integer isItalic) {
		this.isItalic = isItalic;
	}
}
