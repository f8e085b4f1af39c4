/*
 * Builds storage paths from the app's internal and external files directories. getStoragePath
 * always returns exactly two entries, using internal storage twice when external storage is
 * unavailable. getCachePath builds its default from entry 1 and the cache_dir string, and a saved
 * "path" preference overrides it.
 */
package com.torsazo.offlinelibrary.util;

import android.content.Context;

import com.torsazo.talktvgame.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 缓存位置：两个存储根目录和当前的缓存目录
 */
public class CommonUtils {

	/** [0] 手机存储，[1] SD卡；没有SD卡时两项相同 */
	public static ArrayList<String> getStoragePath(Context context) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(context.getFilesDir().getPath());
		File external = context.getExternalFilesDir(null);
		paths.add(external != null ? external.getPath() : paths.get(0));
		return paths;
	}

	/** 设置里选的缓存目录，没有选过时在SD卡上 */
	public static String getCachePath(Context context) {
		String defaultPath = getStoragePath(context).get(1) + "/"
				+ context.getString(R.string.cache_dir) + "/cache";
		// Mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences("cache_path", 0).getString("path", defaultPath);
	}
}
