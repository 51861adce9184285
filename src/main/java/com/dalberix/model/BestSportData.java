/*
 * Mutable bean with a getter and setter per field and nothing checked or derived; strings stay
 * null and headImage 0 until set.
 */
package com.dalberix.model;

/** One row of the sport feed: a friend's nickname, the text about them and their picture. */
public class BestSportData {
	private String nickName;
	private String info;
	private int headImage;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getHeadImage() {
		return headImage;
	}

	public void setHeadImage(int headImage) {
		this.headImage = headImage;
	}
}
