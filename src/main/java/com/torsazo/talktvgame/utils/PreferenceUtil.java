package com.torsazo.talktvgame.utils;

import android.content.Context;

import com.torsazo.talktvgame.R;

/**
 * 缓存清晰度的设置，存的是普清、高清、超清的文字
 */
public class PreferenceUtil {

	private static final String FILE = "cache_quality";

	public static String getCacheQualityString(Context context) {
		return context.getSharedPreferences(FILE, 0).getString("quality",
				context.getString(R.string.normal_quality));
	}

	public static void saveCacheQualityString(Context context, String quality) {
		context.getSharedPreferences(FILE, 0).edit().putString("quality", quality).commit();
	}
}
