/*
 * Holds a program's episodes in the jishus list, which starts empty.
 */
package com.torsazo.talktvgame.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramVideoData implements Serializable {
	public ArrayList<ProgramEpisode> jishus = new ArrayList<ProgramEpisode>();
}
