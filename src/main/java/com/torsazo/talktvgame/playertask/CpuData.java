/*
 * Holds the detected CPU type and the decoder library download URL.
 */
package com.torsazo.talktvgame.playertask;

import com.baidu.cyberplayer.utils.VersionManager;

/**
 * 播放器解码库检查的结果：CPU类型和解码库下载地址
 */
public class CpuData {
	public VersionManager.CPU_TYPE mType;
	public String downloadUrl;
}
