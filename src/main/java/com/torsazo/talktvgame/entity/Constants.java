/*
 * Holds shared request constants and the server address lookup. The URL is read from the
 * server_url string resource, so changing the endpoint needs only that resource.
 */
package com.torsazo.talktvgame.entity;

import android.content.Context;

import com.torsazo.talktvgame.R;

public class Constants {

	/** 请求中的client字段 */
	public static final String SOURCE_ANDROID = "android";

	/** 当前赛事 */
	public static final int MATCHID = 1;

	/** 保存playerId、teamId等的SharedPreferences文件名 */
	public static final String PLAYER = "player";

	/** 接口地址，见 strings.xml 中的 server_url */
	public static String getServerUrl(Context context) {
		return context.getString(R.string.server_url);
	}
}
