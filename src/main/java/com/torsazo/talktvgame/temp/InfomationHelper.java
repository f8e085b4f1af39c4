package com.torsazo.talktvgame.temp;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照文件名与选图返回的文件路径
 */
public class InfomationHelper {

	/** 按时间生成的文件名 */
	public static String getFileName() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/** file:// 形式的Uri直接给出路径；其他Uri返回null，由媒体库查询 */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
