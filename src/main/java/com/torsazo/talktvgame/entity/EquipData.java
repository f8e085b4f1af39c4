package com.torsazo.talktvgame.entity;

public class EquipData {
	public int id;
	public String name, icon;
}
