package com.torsazo.talktvgame.temp;

public class MediaInfoUtils {

	private static final String[] PHOTOS = { "jpg", "jpeg", "png", "gif", "bmp" };

	/** 按扩展名判断文件类型，图片为"photo"，其他为"" */
	public static String getContentType(String ext) {
		for (String photo : PHOTOS) {
			if (photo.equalsIgnoreCase(ext)) {
				return "photo";
			}
		}
		return "";
	}
}
