/*
 * Fetches one page of recent match results for a name in the Constants.MATCHID match.
 * doInBackground passes the name and offset to generateRequest, NetUtil sends the JSON, and parse
 * fills the caller's RecentMatchResult with the match header and one MatchInfo per result entry.
 * The isLoadMore flag given to the constructor decides whether the offset is used, and the
 * returned integer tells the caller how the call ended.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.RecentMatchResult;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentMatchResultTask extends BaseTask<RecentMatchResult> {

	public RecentMatchResultTask(NetConnectionListener listener, String method, boolean isLoadMore) {
		super(listener, method,isLoadMore);

	}
	@Override
	public String generateRequest(Object... params) {
		JSONObject job = new JSONObject();
		try {
			job.put("method", method);
			job.put("version", "1.1.2");
			job.put("client", Constants.SOURCE_ANDROID);
			job.put("jsession", UserInfo.getCurretnUser().jsession);
			job.put("matchId", Constants.MATCHID);
			job.put("name", (String)params[0]);
			// Without isLoadMore the offset is ignored and the first page is asked for; with it, a
			// first of 40 asks for entries 40 to 59, since count is fixed at 20.
			job.put("first",isLoadMore ?(Integer) params[1]:0);
			job.put("count",20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}

	@Override
	public String parse(RecentMatchResult data, String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			int code = jobj.optInt("code", -1);

			if (code == 0) {
				// A success code with no content object counts as a parse error, while a missing
				// result array just adds nothing.
				JSONObject jc = jobj.optJSONObject("content");
				if (jc != null) {
					data.matchId = jc.optInt("matchId");
					data.matchName = jc.optString("matchName");
					JSONArray jarray = jc.optJSONArray("result");
					if (jarray != null) {
						int len = jarray.length();
						for (int i = 0; i < len; i++) {
							JSONObject temp = jarray.optJSONObject(i);
							MatchInfo mInfo = new MatchInfo();
							mInfo.hasBegun = temp.optString("matchTime");
							mInfo.hasVideos = temp.optBoolean("haveVedios");
							mInfo.id = temp.optInt("id");
							mInfo.teamIcon1 = temp.optString("teamIcon");
							mInfo.teamIcon2 = temp.optString("otherTeamIcon");
							mInfo.teamId1 = temp.optInt("teamId");
							mInfo.teamId2 = temp.optInt("otherTeamId");
							mInfo.teamName1 = temp.optString("teamName");
							mInfo.teamName2 = temp.optString("otherTeamName");
							mInfo.teamWinCount1 = temp.optInt("winCount");
							mInfo.teamWinCount2 = temp.optInt("otherWinCount");
							mInfo.winTeamId = temp.optInt("winTeamId");
							// Entries are appended to data.list rather than replacing it, so
							// reusing one object across pages accumulates them.
							data.list.add(mInfo);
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
		RecentMatchResult result = (RecentMatchResult) params[1];
		String name = (String) params[2];
		int first = (Integer) params[3];
		String req = generateRequest(name,first);
		String res = NetUtil.execute(con, req, null);
		// Status codes: 3 means no response, 2 success, 1 a parse error, 4 a server message kept
		// in errMsg, and 0 an empty request.
		if (!TextUtils.isEmpty(req)) {
			if (res == null)
				return 3;
			else {
				String msg = parse(result, res);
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
