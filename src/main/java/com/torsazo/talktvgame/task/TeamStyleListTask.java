/*
 * Searches players and teams by name within the Constants.MATCHID match, twenty results per call.
 * doInBackground collects the match id, name and offset, generateRequest builds the JSON, NetUtil
 * sends it, and parse adds each returned player to data.playerList and each team to data.teamList
 * of the caller's SearchInfo. The returned integer reports how the call ended, with a server
 * message kept in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamStyleListTask extends BaseTask<SearchInfo> {

	public TeamStyleListTask(NetConnectionListener listener, String method,boolean isLoadMore) {
		super(listener, method,isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject job = new JSONObject();
		try {
			// The request always carries teamStyleList, whatever method string the constructor was
			// given.
			job.put("method", "teamStyleList");
			job.put("version", "1.1.2");
			job.put("client", Constants.SOURCE_ANDROID);
			job.put("jsession", UserInfo.getCurretnUser().jsession);
			// params[0] holds the match id from doInBackground but is not read here; the name is
			// params[1] and the offset params[2].
			job.put("name", ((String) params[1]));
			job.put("matchId", Constants.MATCHID);
			// The offset is sent as given whatever isLoadMore is; with count 20, a first of 20
			// asks for the second page.
			job.put("first", ((Integer) params[2]));
			job.put("count", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}

	@Override
	public String parse(SearchInfo data, String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			int code = jobj.optInt("code", -1);

			if (code == 0) {
				JSONObject jc = jobj.optJSONObject("content");
				// A success code without content is a parse error; a missing player or team array
				// just adds nothing from that part.
				if (jc != null) {
					JSONArray playerArray = jc.optJSONArray("player");
					if (playerArray != null) {
						int playerCount = playerArray.length();
						for (int i = 0; i < playerCount; i++) {
							JSONObject temp = playerArray.optJSONObject(i);
							PlayerInfo playerInfo = new PlayerInfo();
							playerInfo.id = temp.optInt("id");
							playerInfo.name = temp.optString("name");
							playerInfo.hasTeam = temp.optBoolean("haveTeam");
							playerInfo.icon = temp.optString("icon");
							playerInfo.position = temp.optString("goodAt");
							playerInfo.teamIcon = temp.optString("teamIcon");
							playerInfo.teamId = temp.optInt("teamId");
							data.playerList.add(playerInfo);
						}
					}

					JSONArray teamArray = jc.optJSONArray("team");
					if (teamArray != null) {
						int teamCount = teamArray.length();
						for (int i = 0; i < teamCount; i++) {
							JSONObject temp = teamArray.optJSONObject(i);
							TeamInfo teamInfo = new TeamInfo();
							teamInfo.id = temp.optInt("id");
							teamInfo.name = temp.optString("name");
							teamInfo.pic = temp.optString("icon");
							teamInfo.record = temp.optString("teamResult");
							teamInfo.matchId = temp.optInt("matchId");
							data.teamList.add(teamInfo);
						}
					}
				} else {
					return "parseErr";
				}
				return null;
			} else {
				return jobj.optString("msg");
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return "parseErr";
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Context con = (Context) params[0];
		SearchInfo searchInfo = (SearchInfo) params[1];
		int matchId = (Integer) params[2];
		String name = (String) params[3];
		int first = (Integer) params[4];
		String req = generateRequest(matchId, name, first);
		String res = NetUtil.execute(con, req, null);
		// Status codes: 3 means no response, 2 success, 1 a parse error, 4 a server message in
		// errMsg, and 0 an empty request.
		if (!TextUtils.isEmpty(req)) {
			if (res == null)
				return 3;
			else {
				String msg = parse(searchInfo, res);
				if (msg == null)
					return 2;
				else if (("parseErr").equals(msg))
					return 1;
				else {
					errMsg = msg;
					return 4;
				}
			}
		}
		return 0;
	}

}
