/*
 * A prize the user won, with its name, winId and a submitted flag.
 */
package com.torsazo.talktvgame.entity;

public class Prize {
	public int winId;
	public String name;
	/** 领奖信息是否已提交 */
	public boolean submitted;
}
