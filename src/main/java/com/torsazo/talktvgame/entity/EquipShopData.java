/*
 * One equipment shop. equips stays null when the response has no equip array.
 */
package com.torsazo.talktvgame.entity;

import java.util.List;

public class EquipShopData {
	public int id;
	public String name, icon;
	public List<EquipData> equips;
}
