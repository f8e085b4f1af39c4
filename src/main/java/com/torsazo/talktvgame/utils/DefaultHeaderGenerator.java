/*
 * Supplies the drawable resource id for the default list head picture.
 */
package com.torsazo.talktvgame.utils;

import com.torsazo.talktvgame.R;

public class DefaultHeaderGenerator {
	public static final int generateHeadPic(){
		return R.drawable.list_headpic_default;
	}
}
