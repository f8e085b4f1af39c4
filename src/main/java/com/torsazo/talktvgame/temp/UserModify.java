package com.torsazo.talktvgame.temp;

/**
 * 编辑界面裁剪好的头像/队徽(Base64 JPEG)，交给提交任务，用后清空
 */
public class UserModify {

	private static UserModify current = new UserModify();

	public String pic_Base64 = "";

	public static UserModify current() {
		return current;
	}
}
