/*
 * A search entry with an id and value, plus matching teams and players. Both lists start empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class SearchInfo {
	public int id;
	public String value;
	public List<TeamInfo> teamList = new ArrayList<TeamInfo>();
	public List<PlayerInfo> playerList = new ArrayList<PlayerInfo>();
}
