/*
 * One message tied to a match, team and player, with author details and a selection flag.
 */
package com.torsazo.talktvgame.entity;

public class MessageInfo {
	public int id, matchId, status, teamId, type, userId, playerId;
	public String content, goodAt, matchStage, messageTime, userName, userPhoto;
	public boolean isSelected;
}
