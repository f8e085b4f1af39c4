package com.torsazo.offlinelibrary.entity;

import java.io.Serializable;

/**
 * 一个剧集的缓存任务；state 取 DownloadInfoState 的值
 */
public class DownloadInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public int programId;
	public int subProgramId;
	public String programName;
	public String programPic;
	public String initUrl;
	public String fileLocation;
	public int state;
	public int progress;
	public int videoFormat;
}
