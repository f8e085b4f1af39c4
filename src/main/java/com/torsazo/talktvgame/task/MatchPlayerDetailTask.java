/*
 * Loads one player's profile within the match in Constants.MATCHID and, when the player is on a
 * team, that team's roster and results. doInBackground passes the player id to generateRequest,
 * sends the body with NetUtil.execute, lets parse fill the caller's PlayerInfo and maps the
 * outcome to an integer status, with any server message saved in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayerDetailTask extends BaseTask<PlayerInfo> {

	public MatchPlayerDetailTask(NetConnectionListener connectionListener,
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
			int playerId = (Integer) params[0];
			jsonObject.put("playerId", playerId);
			jsonObject.put("matchId", Constants.MATCHID);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(PlayerInfo t, String response) {
		String errMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code", -1);
			if (code == 0) {
				JSONObject content = jsonObject.optJSONObject("content");
				if (content != null) {
					t.id = content.optInt("playerId");
					t.hasTeam = content.optBoolean("haveTeam");
					t.hero = content.optString("goodAtHero");
					t.icon = content.optString("userIcon");
					t.intro = content.optString("declaration");
					t.level = content.optString("matchStage");
					t.matchId = content.optInt("matchId");
					t.name = content.optString("nickName");
					t.position = content.optString("goodAt");
					t.record = content.optString("fightingResult");
					t.sex = content.optInt("sex");
					t.uName = content.optString("userName");
					t.matchIcon = content.optString("matchIcon");
					t.uName = content.optString("userName");
					t.userIcon = content.optString("userIcon");
					t.userId = content.optInt("userId");
					t.teamId = content.optInt("teamId");
					t.matchName = content.optString("matchName");

					// Roster and results are read only when haveTeam is true; otherwise players
					// and teamRecord are left as they were.
					if (t.hasTeam) {
						JSONArray playerArrays = content.optJSONArray("player");
						if (playerArrays != null) {
							int length = playerArrays.length();
							for (int i = 0; i < length; i++) {
								JSONObject object = playerArrays
										.optJSONObject(i);
								PlayerInfo player = new PlayerInfo();
								player.id = object.optInt("id");
								player.name = object.optString("name");
								// Roster members take their icon from picIcon, whereas the
								// player's own icon comes from userIcon.
								player.icon = object.optString("picIcon");
								player.position = object.optString("goodAt");
								player.isTeamLeader = object
										.optBoolean("isTeamLeader");
								t.players.add(player);
							}
						}

						JSONArray teamArrays = content
								.optJSONArray("otherTeam");
						if (teamArrays != null) {
							int length = teamArrays.length();
							for (int i = 0; i < length; i++) {
								MatchInfo info = new MatchInfo();
								JSONObject object = teamArrays.optJSONObject(i);
								// Each record's own id comes from id here, while the team-detail
								// task reads it from resultId.
								info.id = object.optInt("id");
								info.teamIcon1 = object.optString("teamIcon");
								info.teamIcon2 = object.optString("otherIcon");
								info.teamName1 = object.optString("teamName");
								info.teamName2 = object.optString("otherName");
								info.teamId1 = object.optInt("teamId");
								info.teamId2 = object.optInt("otherId");
								info.teamWinCount1 = object.optInt("teamWinCount");
								info.teamWinCount2 = object.optInt("otherWinCount");
								// The result's time string is stored in hasBegun.
								info.hasBegun = object.optString("time");
								info.winTeamId = object.optInt("winTeamId");
								t.teamRecord.add(info);
							}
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
		PlayerInfo mData = (PlayerInfo) params[1];
		int playerId = (Integer) params[2];

		String request = generateRequest(playerId);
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
