/*
 * Wraps the player SDK's download URL query in an AsyncTask and reports begin, end and cancel to
 * the listener on the UI thread. A result of 0 means only that the SDK call returned without
 * throwing; the URL arrives through the SDK callback.
 */
package com.torsazo.talktvgame.playertask;

import android.os.AsyncTask;

import com.baidu.cyberplayer.utils.VersionManager;
import com.torsazo.talktvgame.net.NetConnectionListener;

/**
 * 向播放器SDK查询当前CPU类型的解码库下载地址，参数 (CpuData, CPU_TYPE, 回调)；
 * onNetEnd 的结果 0 成功，1 查询失败
 */
public class GetDownloadUrlForCurrentVersionTask extends AsyncTask<Object, Void, Integer> {

	private static final int TIMEOUT = 10000;
	private NetConnectionListener listener;
	private String requestType;

	public GetDownloadUrlForCurrentVersionTask(NetConnectionListener listener, String requestType) {
		this.listener = listener;
		this.requestType = requestType;
	}

	@Override
	protected void onPreExecute() {
		listener.onNetBegin(requestType, false);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		try {
			// params[0] is not read here. params[1] must be a CPU_TYPE and params[2] the callback;
			// a wrong type throws ClassCastException, which is caught and reported as 1.
			VersionManager.getInstance().getDownloadUrlForCurrentVersion(TIMEOUT,
					(VersionManager.CPU_TYPE) params[1],
					(VersionManager.RequestDownloadUrlForCurrentVersionCallback) params[2]);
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
