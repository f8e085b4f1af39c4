/*
 * A generic result with a numeric code and content text.
 */
package com.torsazo.talktvgame.entity;

public class ResultCode {
	public int code;
	public String content;
}
