package com.torsazo.talktvgame.entity;

import java.io.Serializable;

public class CacheInfo implements Serializable {
	/** 0 缓存中, 2 已缓存, 5 未缓存, 6 已选择 */
	public int state = 5;
}
