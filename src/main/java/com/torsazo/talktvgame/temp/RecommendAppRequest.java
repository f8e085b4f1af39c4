package com.torsazo.talktvgame.temp;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐应用列表的请求
 */
public class RecommendAppRequest {

	private int first;
	private int count;

	public RecommendAppRequest(int first, int count) {
		this.first = first;
		this.count = count;
	}

	public String make() {
		JSONObject request = new JSONObject();
		try {
			request.put("method", "recommendAppList");
			request.put("version", "1.1.2");
			request.put("client", Constants.SOURCE_ANDROID);
			request.put("jsession", UserInfo.getCurretnUser().jsession);
			request.put("first", first);
			request.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return request.toString();
	}
}
