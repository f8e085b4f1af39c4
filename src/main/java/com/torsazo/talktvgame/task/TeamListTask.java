package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.NewsAndTeam;
import com.torsazo.talktvgame.entity.Team;
import com.torsazo.talktvgame.net.NetConnectionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联赛的战队列表（分页），追加到 NewsAndTeam.teams，并设置资讯专区 zoneId
 */
public class TeamListTask extends BaseTask<NewsAndTeam> {

	public TeamListTask(NetConnectionListener listener, String method,
			boolean isLoadMore) {
		super(listener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			JSONObject request = newRequest("1.0.6");
			request.put("matchId", (Integer) params[0]);
			request.put("first", (Integer) params[1]);
			request.put("count", (Integer) params[2]);
			return request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(NewsAndTeam data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.getJSONObject("content");
			data.zoneId = content.optInt("zoneId");
			if (data.teams == null) {
				data.teams = new ArrayList<Team>();
			}
			JSONArray array = content.optJSONArray("team");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				Team team = new Team();
				team.id = item.optInt("id");
				team.name = item.optString("name");
				team.pic = item.optString("pic");
				team.followings = item.optInt("followings");
				data.teams.add(team);
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, NewsAndTeam, Integer matchId, Integer first, Integer count */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0],
				generateRequest(params[2], params[3], params[4]),
				(NewsAndTeam) params[1]);
	}
}
