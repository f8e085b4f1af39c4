package com.torsazo.talktvgame.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把接口返回的内容按 key 存成文件，无网络时读取
 */
public class DiskCacheUtil {

	private static File file(Context context, String key) {
		File dir = new File(context.getFilesDir(), "diskcache");
		dir.mkdirs();
		return new File(dir, key);
	}

	/** @return 缓存的内容，没有时为null */
	public static String load(Context context, String key) {
		File file = file(context, key);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void save(Context context, String key, String json) {
		try {
			FileOutputStream out = new FileOutputStream(file(context, key));
			out.write(json.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
