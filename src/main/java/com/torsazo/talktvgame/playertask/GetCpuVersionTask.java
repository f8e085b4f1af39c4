/*
 * Wraps the player SDK's CPU type query in an AsyncTask, so the listener gets begin, end and
 * cancel callbacks on the UI thread. A result of 0 means only that the SDK call returned without
 * throwing. The CPU details go to the SDK callback passed as params[0].
 */
package com.torsazo.talktvgame.playertask;

import android.os.AsyncTask;

import com.baidu.cyberplayer.utils.VersionManager;
import com.torsazo.talktvgame.net.NetConnectionListener;

/**
 * 向播放器SDK查询CPU类型，结果交给回调；onNetEnd 的结果 0 成功，1 查询失败
 */
public class GetCpuVersionTask extends AsyncTask<VersionManager.RequestCpuTypeAndFeatureCallback, Void, Integer> {

	private static final int TIMEOUT = 10000;
	private NetConnectionListener listener;
	private String requestType;

	public GetCpuVersionTask(NetConnectionListener listener, String requestType) {
		this.listener = listener;
		this.requestType = requestType;
	}

	@Override
	protected void onPreExecute() {
		listener.onNetBegin(requestType, false);
	}

	@Override
	protected Integer doInBackground(VersionManager.RequestCpuTypeAndFeatureCallback... params) {
		try {
			// params[0] must be supplied. With empty varargs the index throws, and the catch
			// reports the failure as 1.
			VersionManager.getInstance().getCurrentSystemCpuTypeAndFeature(TIMEOUT, params[0]);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		listener.onNetEnd(result, null, requestType, false);
	}

	@Override
	protected void onCancelled() {
		listener.onCancel(requestType, false);
	}
}
