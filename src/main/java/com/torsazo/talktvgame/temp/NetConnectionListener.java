package com.torsazo.talktvgame.temp;

/**
 * 旧式网络回调：onNetEnd 收到解析器的返回值（无响应时为null）
 */
public interface NetConnectionListener {

	void onNetBegin(String method);

	void onNetEnd(String result, String method);

	void onCancel(String method);
}
