package com.torsazo.talktvgame.temp;

import android.os.Environment;

public class JSONMessageType {

	/** 拍照图片存放的文件夹（SD卡根目录下） */
	public static String USER_PIC_SDCARD_FOLDER = Environment
			.getExternalStorageDirectory().getPath() + "/TalkTV";
}
