package com.torsazo.talktvgame.entity;

public class Shake {
	public int id;
	public String name, pic;
	public boolean canJoin;
}
