/*
 * A home page column as filled by GetRecommendTask, with its own program list that starts empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;

public class ColumnData {
	public long id;
	public int type, picType;
	public String name, downloadUrl, identifyName, appName;
	public ArrayList<ProgramData> program = new ArrayList<ProgramData>();
}
