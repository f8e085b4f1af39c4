/*
 * A process-wide holder for the session and identity. BaseTask.newRequest reads jsession from it
 * when it builds each request.
 */
package com.torsazo.talktvgame.entity;

import java.util.List;

/**
 * 当前用户；未登录时 userId 为 0
 */
public class UserInfo {

	private static UserInfo current = new UserInfo();

	public String jsession;
	public int userId;
	public String name;
	public String picPath;
	/** 最近一次搜索的结果，每次搜索换成新的列表 */
	public List<ProgramData> searchProgramList;
	public List<SearchSubData> searchSubList;

	public static UserInfo getCurretnUser() {
		return current;
	}
}
