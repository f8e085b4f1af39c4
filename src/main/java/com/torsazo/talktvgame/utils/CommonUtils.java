package com.torsazo.talktvgame.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsazo.talktvgame.activity.VideoViewPlayingActivity;

public class CommonUtils {

	public static int dip2px(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/** 人数的显示：一万以上显示为“x.x万” */
	public static String processPlayCount(int count) {
		if (count >= 10000) {
			return String.format("%.1f万", count / 10000f);
		}
		return String.valueOf(count);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 播放器的Intent。type 1 直播(地址在 url)，2 网络点播，3 已缓存的文件；
	 * intro 作为播放标题，为空时用节目名
	 */
	public static Intent getPlayerIntent(Context context, String url, String videoPath,
			String videoPathH, String videoPathS, int type, int programId, int subId,
			String name, String intro, String pic) {
		Bundle bundle = new Bundle();
		bundle.putString("title", TextUtils.isEmpty(intro) ? name : intro);
		bundle.putInt("playType", type);
		bundle.putLong("programId", programId);
		bundle.putInt("psId", subId);
		bundle.putString("programName", name);
		bundle.putString("programIntro", intro);
		bundle.putString("photo", pic);
		bundle.putString("videoPathN", type == 1 ? url : videoPath);
		bundle.putString("videoPathH", videoPathH);
		bundle.putString("videoPathS", videoPathS);
		Intent intent = new Intent(context, VideoViewPlayingActivity.class);
		intent.putExtra("bundle", bundle);
		return intent;
	}
}
