package com.torsazo.offlinecachelibrary.entity;

/**
 * Values of DownloadInfo.state; a failed download goes back to WAITTING, a segment-parse failure
 * to ERROR.
 */
public class DownloadInfoState {

	/**
	 * waitting to download
	 */
	public static final int WAITTING  =0; 
			
	/**
	 * downloading
	 */
	public static final int DOWNLOADING=1;
	
	/**
	 * downloaded
	 */
	public static final int DOWNLOADED =2; 
	
	/**
	 * pause downloading
	 */
	public static final int PAUSE = 3;
	
	/**
	 * download error
	 */
	public static final int ERROR = 4;
	
	/**
	 * m3u8 file parse error
	 */
	public static final int PARSE_ERROR=5;
}
