/*
 * Serializable record of one media segment: source URL, local file and folder, duration, length,
 * resume offset, completion flag and list position.
 */
package com.torsazo.offlinecachelibrary.entity;

import java.io.Serializable;

public class SegInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String locationFile; //视频片段存放地址
	public String downloadUrl; //下载地址
	public String timeLength; //时长
	public long dataLength; //数据长度
	public long breakPoint; //断点
	public boolean isDownloaded = false; //是否下载完毕
	public String fileDir;	//视频文件存放文件夹
	public int index;	//片的索引
}
