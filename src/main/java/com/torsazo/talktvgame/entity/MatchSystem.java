/*
 * A match entry linked to a player id, a team id and a team leader id.
 */
package com.torsazo.talktvgame.entity;

public class MatchSystem {
	public int id, playerId, teamId, teamLeaderId;
	public String name, icon;
}
