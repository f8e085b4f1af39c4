package com.torsazo.talktvgame.utils;

import android.content.Context;
import android.widget.Toast;

public class DialogUtil {

	public static void alertToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
