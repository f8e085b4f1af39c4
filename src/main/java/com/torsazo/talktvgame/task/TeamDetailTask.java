package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.Team;
import com.torsazo.talktvgame.net.NetConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联赛战队的资料
 */
public class TeamDetailTask extends BaseTask<Team> {

	public TeamDetailTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			return newRequest("1.1.2").put("teamId", (Integer) params[0]).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(Team data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject team = jsonObj.getJSONObject("content");
			data.id = team.optInt("id");
			data.name = team.optString("name");
			data.pic = team.optString("pic");
			data.followings = team.optInt("followings");
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, Team, Integer teamId */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0], generateRequest(params[2]), (Team) params[1]);
	}
}
