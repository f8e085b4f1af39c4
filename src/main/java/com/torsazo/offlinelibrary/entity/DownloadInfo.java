/*
 * Holds one episode's cache task as public fields: the database columns, a selection flag used by
 * the UI, and the resume fields kept in the task directory. It is Serializable so that it can
 * travel in an Intent extra, as DownloadService reads it from broadcasts.
 */
package com.torsazo.offlinelibrary.entity;

import com.torsazo.offlinecachelibrary.entity.SegInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一个剧集的缓存任务；state 取 DownloadInfoState 的值
 */
public class DownloadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 缓存地址的类型 */
	public enum UrlType {
		TYPE_MP4, TYPE_M3U8
	}

	public int programId;
	public int subProgramId;
	public String programName;
	public String programPic;
	public String initUrl;
	public String fileLocation;
	public int state;
	public int progress;
	public int videoFormat;
	/** 编辑时是否选中，1 选中，不存库 */
	public int pendingState;

	/** 以下为续传信息，存在任务目录的信息文件里 */
	public int segStep;
	public int segCount;
	public int breakPoint;
	public boolean isDownloadedInitM3u8;
	public long initUrlDownloadTime;
	public ArrayList<SegInfo> segInfos;
}
