/*
 * A league with its zone, description, picture and canJoin flag.
 */
package com.torsazo.talktvgame.entity;

public class League {
	public int id, zoneId;
	public String name, intro, pic;
	public boolean canJoin;
}
