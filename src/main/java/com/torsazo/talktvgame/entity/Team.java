/*
 * A team with its name, picture and followings count.
 */
package com.torsazo.talktvgame.entity;

public class Team {
	public int id, followings;
	public String name, pic;
}
