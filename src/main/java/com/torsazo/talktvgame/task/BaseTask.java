package com.torsazo.talktvgame.task;

import android.os.AsyncTask;

import com.torsazo.talktvgame.net.NetConnectionListener;

/**
 * 网络任务基类：doInBackground 返回结果码，在UI线程中回调 listener
 */
public abstract class BaseTask<T> extends AsyncTask<Object, Void, Integer> {

	private NetConnectionListener listener;
	protected String method;
	protected String errMsg;
	protected boolean isLoadMore;

	public BaseTask(NetConnectionListener listener, String method) {
		this(listener, method, false);
	}

	public BaseTask(NetConnectionListener listener, String method,
			boolean isLoadMore) {
		this.listener = listener;
		this.method = method;
		this.isLoadMore = isLoadMore;
	}

	public abstract String generateRequest(Object... params);

	/**
	 * @return null 成功, "parseErr" 解析失败, 否则为服务器返回的msg
	 */
	public abstract String parse(T data, String json);

	public void execute1(Object... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected void onPreExecute() {
		listener.onNetBegin(method, isLoadMore);
	}

	@Override
	protected void onPostExecute(Integer code) {
		listener.onNetEnd(code, errMsg, method, isLoadMore);
	}

	@Override
	protected void onCancelled() {
		listener.onCancel(method, isLoadMore);
	}
}
