package com.torsazo.talktvgame.net;

/**
 * 网络请求回调，在UI线程中调用
 */
public interface NetConnectionListener {

	void onNetBegin(String method, boolean isLoadMore);

	/**
	 * code: 0 请求为空, 1 解析失败, 2 成功, 3 无响应, 4 服务器返回错误(msg)
	 */
	void onNetEnd(int code, String msg, String method, boolean isLoadMore);

	void onCancel(String method, boolean isLoadMore);
}
