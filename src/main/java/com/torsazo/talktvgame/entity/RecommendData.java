/*
 * A focus banner item. NewsListTask reuses it for news items and sets only name, url and pic.
 */
package com.torsazo.talktvgame.entity;

public class RecommendData {
	public long id;
	public int type;
	public String name, url, pic;
}
