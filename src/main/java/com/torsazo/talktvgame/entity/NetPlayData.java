/*
 * Playable video record. AccessProgram fills only id, subid, name, intro, pic, videoPath and
 * dbposition; the other fields keep their defaults.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;

public class NetPlayData implements Serializable {
	public int id, subid, dbposition, playType, isdownload;
	public String name, intro, pic, url, videoPath, videoPathN, videoPathH,
			videoPathS, title;
	public boolean isChecked;
}
