package com.torsazo.talktvgame.utils;

public class FileInfoUtils {

	/** 文件的扩展名，如"jpg"；没有扩展名时为"" */
	public static String getFileFormat(String path) {
		if (path == null || path.lastIndexOf('.') < path.lastIndexOf('/') + 1) {
			return "";
		}
		return path.substring(path.lastIndexOf('.') + 1);
	}
}
