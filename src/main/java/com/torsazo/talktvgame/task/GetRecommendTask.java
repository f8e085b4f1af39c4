/*
 * Loads the home page: focus banners, plus columns that each carry their programs. On success it
 * assigns newly built lists to the caller's RecommendPageData instead of clearing the old ones.
 * Anything still holding the previous lists keeps them until it reads the fields again.
 * parseProgram is shared with ColumnProgramTask.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.ColumnData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.entity.RecommendPageData;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页推荐：焦点图和栏目，每次都换成新的列表（下拉刷新复用同一个对象）
 */
public class GetRecommendTask extends BaseTask<RecommendPageData> {

	public GetRecommendTask(NetConnectionListener listener, String method) {
		super(listener, method);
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
	public String parse(RecommendPageData data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A nonzero or missing code returns msg, and send reports it as code 4.
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			// content is required. If it is missing, a JSONException is thrown and the result is
			// parseErr, code 1.
			JSONObject content = jsonObj.getJSONObject("content");
			ArrayList<RecommendData> focus = new ArrayList<RecommendData>();
			// focus and column are optional, and a missing array gives an empty list.
			JSONArray array = content.optJSONArray("focus");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				RecommendData recommend = new RecommendData();
				recommend.id = item.optLong("id");
				recommend.name = item.optString("name");
				recommend.type = item.optInt("type");
				recommend.url = item.optString("url");
				recommend.pic = item.optString("pic");
				focus.add(recommend);
			}
			ArrayList<ColumnData> columns = new ArrayList<ColumnData>();
			array = content.optJSONArray("column");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				ColumnData column = new ColumnData();
				column.id = item.optLong("id");
				column.name = item.optString("name");
				column.type = item.optInt("type");
				column.picType = item.optInt("picType");
				column.downloadUrl = item.optString("downloadUrl");
				column.identifyName = item.optString("identifyName");
				column.appName = item.optString("appName");
				JSONArray programs = item.optJSONArray("program");
				// Programs are appended to the list that each new ColumnData creates.
				for (int j = 0; programs != null && j < programs.length(); j++) {
					column.program.add(parseProgram(programs.optJSONObject(j)));
				}
				columns.add(column);
			}
			// Assigned only after both loops finish, so a parse error leaves the caller's previous
			// lists in place.
			data.recommendDatas = focus;
			data.columnDatas = columns;
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/**
	 * Package-private so ColumnProgramTask can reuse it. item must not be null. topicId,
	 * shortIntro, pType, isChased and videoData keep their defaults.
	 */
	static ProgramData parseProgram(JSONObject item) {
		ProgramData program = new ProgramData();
		program.programId = item.optLong("programId");
		program.name = item.optString("name");
		program.updateName = item.optString("updateName");
		program.pic = item.optString("pic");
		program.picH = item.optString("picH");
		program.picV = item.optString("picV");
		program.pcount = item.optInt("pcount");
		return program;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// Expects the Context, then the RecommendPageData to fill.
		return send((Context) params[0], generateRequest(),
				(RecommendPageData) params[1]);
	}
}
