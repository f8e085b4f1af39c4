/*
 * An upcoming match, with its id, begin time text and both team names.
 */
package com.torsazo.talktvgame.entity;

public class PreLiveInfo {
	public int matchId;
	public String beginTime, teamName1, teamName2;
}
