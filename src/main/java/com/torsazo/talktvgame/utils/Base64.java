package com.torsazo.talktvgame.utils;

/**
 * Base64编码，不换行
 */
public class Base64 {

	public static char[] encode(byte[] data, int off, int len) {
		return android.util.Base64.encodeToString(data, off, len,
				android.util.Base64.NO_WRAP).toCharArray();
	}
}
