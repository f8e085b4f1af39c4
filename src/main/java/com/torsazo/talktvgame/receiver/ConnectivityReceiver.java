/*
 * On each connectivity broadcast, shows a toast if no network is connected. Reconnecting shows
 * nothing, and every broadcast received while offline shows the toast again.
 */
package com.torsazo.talktvgame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.DialogUtil;

/**
 * 网络变化广播，断网时提示；type 1 为播放器
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public ConnectivityReceiver(int type) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!CommonUtils.isNetworkConnected(context)) {
			DialogUtil.alertToast(context, context.getString(R.string.net_disconnected));
		}
	}
}
