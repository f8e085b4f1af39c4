/*
 * One episode with its playable sources. cacheInfo starts in the not-cached state 5.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramEpisode implements Serializable {
	public int id;
	public String name;
	public ArrayList<NetPlayData> netPlayDatas;
	public CacheInfo cacheInfo = new CacheInfo();
}
