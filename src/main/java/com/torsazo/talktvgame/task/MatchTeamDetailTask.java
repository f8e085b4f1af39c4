/*
 * Loads a team's profile, roster and past results into a caller-supplied TeamInfo. doInBackground
 * passes the team id to generateRequest, sends the body with NetUtil.execute, lets parse fill the
 * object and maps the outcome to an integer status, keeping any server message in errMsg. Unlike
 * the player lookup, the request carries no matchId.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchTeamDetailTask extends BaseTask<TeamInfo> {

	public MatchTeamDetailTask(NetConnectionListener connectionListener,
			String method) {
		super(connectionListener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", method);
			jsonObject.put("version", "1.1.2");
			jsonObject.put("client", Constants.SOURCE_ANDROID);
			jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
			int teamId = (Integer) params[0];
			jsonObject.put("teamId", teamId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(TeamInfo t, String response) {
		String errMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code", -1);
			if (code == 0) {
				JSONObject content = jsonObject.optJSONObject("content");
				if (content != null) {
					t.id = content.optInt("id");
					t.intro = content.optString("declaration");
					t.stage = content.optString("stage");
					t.matchId = content.optInt("matchId");
					t.name = content.optString("name");
					t.record = content.optString("teamResult");
					t.teamLeaderId = content.optInt("teamLeaderId");
					t.pic = content.optString("picIcon");
					t.matchName = content.optString("matchName");
					t.matchIcon = content.optString("matchIcon");

					JSONArray playerArray = content.optJSONArray("player");
					if (playerArray != null) {
						int length = playerArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = playerArray.optJSONObject(i);
							PlayerInfo info = new PlayerInfo();
							info.id = object.optInt("id");
							info.name = object.optString("name");
							info.icon = object.optString("picIcon");
							info.position = object.optString("goodAt");
							info.isTeamLeader = object.optBoolean("isTeamLeader");
							t.players.add(info);
						}
					}

					JSONArray recordArray = content.optJSONArray("otherTeam");
					if (recordArray != null) {
						int length = recordArray.length();
						for (int i = 0; i < length; i++) {
							MatchInfo info = new MatchInfo();
							JSONObject object = recordArray.optJSONObject(i);
							// Each record fills only the opponent side (teamIcon2, teamName2,
							// teamId2) and side 1 is not set here, while both win counts are
							// stored from this team's view.
							info.teamIcon2 = object.optString("picIcon");
							info.teamName2 = object.optString("name");
							info.teamId2 = object.optInt("id");
							info.teamWinCount1 = object.optInt("winCount");
							info.teamWinCount2 = object.optInt("otherWinCount");
							info.hasBegun = object.optString("time");
							info.hasVideos = object.optBoolean("haveVideos");
							// The record's id comes from resultId, the same key MatchVideoListTask
							// sends when fetching a result's videos.
							info.id = object.optInt("resultId");
							t.records.add(info);
						}
					}
				} else {
					errMsg = "parseErr";
				}
			} else {
				errMsg = jsonObject.optString("msg");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			errMsg = "parseErr";
		}
		return errMsg;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Context context = (Context) params[0];
		TeamInfo mData = (TeamInfo) params[1];
		int teamId = (Integer) params[2];

		String request = generateRequest(teamId);
		String response = NetUtil.execute(context, request, null);
		if (!TextUtils.isEmpty(request)) {
			if (response == null) {
				// network error
				return 3;
			} else {
				String errMsg = parse(mData, response);
				if (errMsg == null) {
					// success
					return 2;
				} else if ("parseErr".equals(errMsg)) {
					// parse error
					return 1;
				} else {
					this.errMsg = errMsg;
					// error reported by the server
					return 4;
				}
			}
		}
		// request error
		return 0;
	}
}
