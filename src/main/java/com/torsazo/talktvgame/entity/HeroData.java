/*
 * A hero entry with its id, name and icon picture.
 */
package com.torsazo.talktvgame.entity;

public class HeroData {
	public int id;
	public String name, picIcon;
}
