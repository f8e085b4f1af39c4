/*
 * A stage, given as an id and its display value.
 */
package com.torsazo.talktvgame.entity;

public class Stage {
	public int id;
	public String value;
}
