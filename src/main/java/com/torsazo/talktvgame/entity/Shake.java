/*
 * A shake activity with a picture, a join flag, intro text and an optional prize.
 */
package com.torsazo.talktvgame.entity;

public class Shake {
	public int id;
	public String name, pic;
	public boolean canJoin;
	/** 详情：介绍，以及当前用户在该活动中的奖品（未中奖为null） */
	public String intro;
	public Prize prize;
}
