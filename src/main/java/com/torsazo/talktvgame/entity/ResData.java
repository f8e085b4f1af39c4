/*
 * An eagerly created singleton that supplies the client tag and looks up resource ids by name.
 */
package com.torsazo.talktvgame.entity;

import android.content.Context;

public class ResData {

	private static ResData instance = new ResData();

	public static ResData getInstance() {
		return instance;
	}

	/** 客户端标识，同请求中的 client */
	public String getClient() {
		return Constants.SOURCE_ANDROID;
	}

	/**
	 * 按名字取资源id；type 2 为drawable，调用处只用到这一种
	 */
	public int getResourceId(Context context, String name, int type) {
		// The lookup searches the drawable type in this app's package. getIdentifier returns 0
		// when no resource has that name.
		return context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
	}
}
