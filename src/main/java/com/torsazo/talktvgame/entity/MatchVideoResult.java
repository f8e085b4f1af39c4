/*
 * The videos of one match, together with the match name and both team names.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class MatchVideoResult {
	public String matchName, teamName1, teamName2;
	public List<VideoInfo> videos = new ArrayList<VideoInfo>();
}
