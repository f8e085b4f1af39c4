package com.torsazo.talktvgame.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 从媒体库取图片文件的路径
 */
public class PicUtils {

	private Context context;

	public PicUtils(Activity activity, Context context) {
		this.context = context;
	}

	/** 媒体库中图片Uri对应的文件路径，查不到时为null */
	public String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		if (cursor.moveToFirst()) {
			path = cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		return path;
	}
}
