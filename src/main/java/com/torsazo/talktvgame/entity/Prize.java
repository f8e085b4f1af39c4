package com.torsazo.talktvgame.entity;

public class Prize {
	public int winId;
}
