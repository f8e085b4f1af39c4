/*
 * The recent matches of one match event. The list starts empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class RecentMatchResult {
	public int matchId;
	public String matchName;
	public List<MatchInfo> list = new ArrayList<MatchInfo>();
}
