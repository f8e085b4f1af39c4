/*
 * Search entries grouped as teams and as players. Both lists start empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class StageInfo {
	public List<SearchInfo> teams = new ArrayList<SearchInfo>();
	public List<SearchInfo> players = new ArrayList<SearchInfo>();
}
