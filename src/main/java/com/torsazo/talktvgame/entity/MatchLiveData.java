/*
 * Holds live matches and upcoming matches side by side. Both lists start empty rather than null.
 */
package com.torsazo.talktvgame.entity;

import java.util.ArrayList;
import java.util.List;

public class MatchLiveData {
	public List<MatchInfo> liveList = new ArrayList<MatchInfo>();
	public List<PreLiveInfo> preLiveList = new ArrayList<PreLiveInfo>();
}
