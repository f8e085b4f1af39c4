/*
 * A search hit inside a program, carrying a URL and a video field.
 */
package com.torsazo.talktvgame.entity;

public class SearchSubData {
	public long id, programId;
	public String name, programName, url, video;
}
