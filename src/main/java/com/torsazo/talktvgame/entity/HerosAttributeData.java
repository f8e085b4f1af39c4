/*
 * A hero group with id, name and icon, and a heros list that starts empty.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;

public class HerosAttributeData {
	public int id;
	public String name, icon;
	public ArrayList<HeroData> heros = new ArrayList<HeroData>();
}
