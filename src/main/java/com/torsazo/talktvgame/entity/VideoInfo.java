/*
 * One match video with normal and high-quality paths, an icon, intro and web URL.
 */
package com.torsazo.talktvgame.entity;

public class VideoInfo {
	public String highQualityPath, icon, intro, playTime, videoPath, webUrl;
}
