/*
 * Fetches every program of one column and fills the caller's list in place. Each entry is parsed
 * with GetRecommendTask.parseProgram.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目的全部节目：program 列表，每项与首页栏目的节目相同
 */
public class ColumnProgramTask extends BaseTask<ArrayList<ProgramData>> {

	public ColumnProgramTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			return newRequest("1.1.2").put("columnId", (Long) params[0]).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(ArrayList<ProgramData> data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A missing code counts as -1. The task then returns msg, or an empty string when msg
			// is absent, and send turns that into code 4.
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			// getJSONObject throws when content is absent, which yields parseErr. A missing
			// program array just produces an empty list.
			JSONArray array = jsonObj.getJSONObject("content").optJSONArray("program");
			// The list is cleared only after the code check, so a server error keeps the old
			// items.
			data.clear();
			for (int i = 0; array != null && i < array.length(); i++) {
				data.add(GetRecommendTask.parseProgram(array.optJSONObject(i)));
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, ArrayList&lt;ProgramData&gt;, Long columnId */
	@Override
	protected Integer doInBackground(Object... params) {
		// params[2] must be a Long, not an Integer, or the cast in generateRequest throws.
		return send((Context) params[0], generateRequest(params[2]),
				(ArrayList<ProgramData>) params[1]);
	}
}
