/*
 * DownloadService treats every value except MP4_FORMAT as an m3u8 task.
 */
package com.torsazo.offlinelibrary.entity;

/**
 * DownloadInfo.videoFormat 的取值
 */
public class VideoFormat {
	public static final int M3U8_FORMAT = 0;
	public static final int MP4_FORMAT = 1;
}
