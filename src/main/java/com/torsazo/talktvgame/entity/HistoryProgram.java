/*
 * Playback record holder. AccessProgram converts it to NetPlayData, parsing id and psId as
 * integers.
 */
package com.torsazo.talktvgame.entity;

/**
 * 播放器保存的播放记录；id 为节目id，psId 为剧集id，dbPosition 为播放位置(秒)
 */
public class HistoryProgram {
	public String id, psId, photo, programIntro, programName, title;
	public String videoPathN, videoPathH, videoPathS;
	public int dbPosition;
}
