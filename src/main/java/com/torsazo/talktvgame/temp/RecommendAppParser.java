package com.torsazo.talktvgame.temp;

import com.torsazo.talktvgame.entity.RecommendData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析推荐应用列表到 apps：name 应用名, pic 图标, url 下载地址
 */
public class RecommendAppParser {

	public ArrayList<RecommendData> apps = new ArrayList<RecommendData>();

	/** @return null 成功, "parseErr" 解析失败, 否则为服务器的msg */
	public String parse(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.getJSONObject("content");
			JSONArray array = content.optJSONArray("app");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				RecommendData app = new RecommendData();
				app.id = item.optLong("id");
				app.name = item.optString("name");
				app.pic = item.optString("icon");
				app.url = item.optString("downloadUrl");
				apps.add(app);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}
}
