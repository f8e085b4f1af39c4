/*
 * The teams of one zone. teams stays null until something assigns it.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;

public class NewsAndTeam {
	public ArrayList<Team> teams;
	public int zoneId;
}
