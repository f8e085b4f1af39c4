/*
 * One hot search keyword, filled by HotSearchTask from each element's name field.
 */
package com.torsazo.talktvgame.entity;

public class KeyWordData {
	public String name;
}
