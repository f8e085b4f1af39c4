package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.Shake;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇活动列表（分页），追加到调用者的列表
 */
public class ShakeListTask extends BaseTask<ArrayList<Shake>> {

	public ShakeListTask(NetConnectionListener listener, String method,
			boolean isLoadMore) {
		super(listener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			JSONObject request = newRequest("1.0.6");
			request.put("first", (Integer) params[0]);
			request.put("count", (Integer) params[1]);
			request.put("gameType", (Integer) params[2]);
			return request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(ArrayList<Shake> data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.optJSONObject("content");
			JSONArray array = content == null ? null : content.optJSONArray("shake");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				Shake shake = new Shake();
				shake.id = item.optInt("id");
				shake.name = item.optString("name");
				shake.pic = item.optString("pic");
				shake.canJoin = item.optBoolean("canClick");
				data.add(shake);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, ArrayList&lt;Shake&gt;, Integer first, Integer count, Integer gameType */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0],
				generateRequest(params[2], params[3], params[4]),
				(ArrayList<Shake>) params[1]);
	}
}
