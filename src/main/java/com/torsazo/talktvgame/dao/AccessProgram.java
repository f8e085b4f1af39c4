/*
 * Adapts the player's HistoryProgram records to the parent class's NetPlayData-based save, delete
 * and find. Each public method converts the record with toPlayData, then calls the parent overload
 * with the result.
 */
package com.torsazo.talktvgame.dao;

import android.content.Context;

import com.torsazo.talktvgame.entity.HistoryProgram;
import com.torsazo.talktvgame.entity.NetPlayData;

/**
 * 播放器用 HistoryProgram 读写播放记录，与播放历史同一张表
 */
public class AccessProgram extends com.torsazo.talktv.videoplayer.dao.AccessProgram {

	public AccessProgram(Context context) {
		super(context);
	}

	public boolean save(HistoryProgram program) {
		return save(toPlayData(program));
	}

	public void delete(HistoryProgram program) {
		delete(toPlayData(program));
	}

	public int find(HistoryProgram program) {
		return find(toPlayData(program));
	}

	/**
	 * id and psId must hold decimal integers. parseInt throws NumberFormatException on null or
	 * non-numeric text, and then no parent call runs. Of the three paths, only videoPathN is
	 * carried over.
	 */
	private NetPlayData toPlayData(HistoryProgram program) {
		NetPlayData data = new NetPlayData();
		data.id = Integer.parseInt(program.id);
		data.subid = Integer.parseInt(program.psId);
		data.name = program.programName;
		data.intro = program.programIntro;
		data.videoPath = program.videoPathN;
		data.pic = program.photo;
		data.dbposition = program.dbPosition;
		return data;
	}
}
