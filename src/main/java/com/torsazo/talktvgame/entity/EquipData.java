/*
 * One equipment item inside a shop, as parsed by GetNpcListTask.
 */
package com.torsazo.talktvgame.entity;

public class EquipData {
	public int id;
	public String name, icon;
	public int price;
	public String intro;
}
