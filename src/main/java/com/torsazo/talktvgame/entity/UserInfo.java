package com.torsazo.talktvgame.entity;

/**
 * 当前用户；未登录时 userId 为 0
 */
public class UserInfo {

	private static UserInfo current = new UserInfo();

	public String jsession;
	public int userId;
	public String name;
	public String picPath;

	public static UserInfo getCurretnUser() {
		return current;
	}
}
