/*
 * A program. GetRecommendTask.parseProgram fills only programId, name, updateName, pic, picH, picV
 * and pcount; the other fields keep their defaults.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramData implements Serializable {
	public long programId, topicId;
	public String name, pic, picH, picV, shortIntro, updateName;
	public int pType, pcount;
	public boolean isChased;
	public ArrayList<ProgramVideoData> videoData;
}
