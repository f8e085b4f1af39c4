/*
 * One mail message with content, picture, timestamp text and sender name and photo.
 */
package com.torsazo.talktvgame.entity;

public class MailData {
	public long id;
	public int sid;
	public String content, pic, timeStemp, sUserName, sUserPhoto;
	public boolean isFromSelf;
}
