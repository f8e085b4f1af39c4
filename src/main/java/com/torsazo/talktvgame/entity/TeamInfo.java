/*
 * A team's profile, stage, roster and match records. The class is Serializable, so every
 * PlayerInfo and MatchInfo placed in players or records is serialized along with it.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeamInfo implements Serializable {
	public int id, lackCount, matchId, teamLeaderId, stageId;
	public String name, pic, record, intro, stage, matchName, matchIcon;
	public List<PlayerInfo> players = new ArrayList<PlayerInfo>();
	public List<MatchInfo> records = new ArrayList<MatchInfo>();
}
