/*
 * Loads the news items of one zone into the caller's list. It reuses RecommendData and sets only
 * name, url and pic.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯专区的资讯：name 标题, url 网页地址, pic 图片
 */
public class NewsListTask extends BaseTask<ArrayList<RecommendData>> {

	public NewsListTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			// doInBackground passes params[2] as the only argument here, so it must be an Integer.
			return newRequest("1.1.2").put("zoneId", (Integer) params[0]).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(ArrayList<RecommendData> data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			// content is required and throws parseErr when absent. news is optional, and a missing
			// array yields an empty list.
			JSONArray array = jsonObj.getJSONObject("content").optJSONArray("news");
			// The list is cleared only after the code check, so a server error keeps the previous
			// news.
			data.clear();
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				RecommendData news = new RecommendData();
				news.name = item.optString("name");
				news.url = item.optString("url");
				news.pic = item.optString("pic");
				data.add(news);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, ArrayList&lt;RecommendData&gt;, Integer zoneId */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0], generateRequest(params[2]),
				(ArrayList<RecommendData>) params[1]);
	}
}
