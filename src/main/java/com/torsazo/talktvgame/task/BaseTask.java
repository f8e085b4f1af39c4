/*
 * A base for request tasks. Subclasses build JSON with newRequest and generateRequest, call send
 * in doInBackground, and parse the response into a data object the caller supplies. send maps the
 * outcome to codes 0 to 4. onPostExecute passes that code to the listener with errMsg, method and
 * isLoadMore.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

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

	/**
	 * Returns null when the JSON cannot be built, and send reports that as code 0.
	 */
	public abstract String generateRequest(Object... params);

	/**
	 * @return null 成功, "parseErr" 解析失败, 否则为服务器返回的msg
	 */
	public abstract String parse(T data, String json);

	/** 请求的公共部分：method, version, client, jsession */
	protected JSONObject newRequest(String version) throws JSONException {
		// Every request carries these four fields. jsession is read from the shared UserInfo when
		// the request is built, so it is null until something sets it.
		JSONObject request = new JSONObject();
		request.put("method", method);
		request.put("version", version);
		request.put("client", Constants.SOURCE_ANDROID);
		request.put("jsession", UserInfo.getCurretnUser().jsession);
		return request;
	}

	/**
	 * 发送请求并解析到 data，返回结果码：0 请求为空, 1 解析失败, 2 成功, 3 无响应, 4 服务器错误(errMsg)
	 */
	protected Integer send(Context context, String request, T data) {
		if (TextUtils.isEmpty(request)) {
			return 0;
		}
		// Posts to the default server URL. A null response covers both transport errors and
		// non-200 statuses.
		String response = NetUtil.execute(context, request, null);
		if (response == null) {
			return 3;
		}
		// parse runs on the background thread and writes into data, so callers should read data
		// only after onNetEnd.
		String ret = parse(data, response);
		if (ret == null) {
			return 2;
		} else if ("parseErr".equals(ret)) {
			return 1;
		}
		// An AsyncTask instance runs only once, so errMsg stays null for every code except 4.
		errMsg = ret;
		return 4;
	}

	public void execute1(Object... params) {
		// Uses the shared thread pool so several tasks can run at once instead of queuing on the
		// serial default executor.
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
