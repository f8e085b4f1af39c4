/*
 * A player's profile, team membership and record. players and teamRecord start empty. Because the
 * class is Serializable, every PlayerInfo and MatchInfo placed in these lists is serialized along
 * with it.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlayerInfo implements Serializable {
	public int id, teamId, matchId, sex, stageId, userId;
	public String name, icon, position, teamIcon, hero, intro, record, level,
			uName, matchIcon, userIcon, matchName;
	public boolean hasTeam, isTeamLeader;
	public List<PlayerInfo> players = new ArrayList<PlayerInfo>();
	public List<MatchInfo> teamRecord = new ArrayList<MatchInfo>();
}
