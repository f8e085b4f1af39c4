/*
 * Fetches hot search keywords into the caller's list. Its constructor passes isLoadMore through,
 * so the listener callbacks receive it.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.KeyWordData;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门搜索词，填入调用者的列表（先清空）
 */
public class HotSearchTask extends BaseTask<ArrayList<KeyWordData>> {

	public HotSearchTask(NetConnectionListener listener, String method,
			boolean isLoadMore) {
		super(listener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			return newRequest("1.1.2").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(ArrayList<KeyWordData> data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.optJSONObject("content");
			// A missing content or keyword field gives an empty list, not an error.
			JSONArray array = content == null ? null : content.optJSONArray("keyword");
			// The list is cleared after the code check. An element without name gets an empty
			// string.
			data.clear();
			for (int i = 0; array != null && i < array.length(); i++) {
				KeyWordData keyWord = new KeyWordData();
				keyWord.name = array.optJSONObject(i).optString("name");
				data.add(keyWord);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// params: the Context, then the list to fill.
		return send((Context) params[0], generateRequest(),
				(ArrayList<KeyWordData>) params[1]);
	}
}
