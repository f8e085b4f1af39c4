/*
 * One match between two teams, with ids, icons, names, win counts, winner and video fields. It is
 * Serializable, as are the PlayerInfo and TeamInfo records that nest it.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;

public class MatchInfo implements Serializable {
	public int id, teamId1, teamId2, teamWinCount1, teamWinCount2, winTeamId;
	public String teamIcon1, teamIcon2, teamName1, teamName2, hasBegun,
			videoPath, name;
	public boolean hasVideos;
}
