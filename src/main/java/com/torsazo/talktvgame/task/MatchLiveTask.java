/*
 * Fetches live and upcoming matches for the match fixed in Constants.MATCHID and fills a
 * caller-supplied MatchLiveData. doInBackground builds the request with generateRequest, sends it
 * via NetUtil.execute, lets parse fill both lists and turns the outcome into an integer status,
 * saving a server message in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.MatchLiveData;
import com.torsazo.talktvgame.entity.PreLiveInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchLiveTask extends BaseTask<MatchLiveData> {

	public MatchLiveTask(NetConnectionListener connectionListener,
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
			jsonObject.put("matchId", Constants.MATCHID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(MatchLiveData t, String response) {
		String errMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code", -1);
			if (code == 0) {
				JSONObject content = jsonObject.optJSONObject("content");
				if (content != null) {
					JSONArray liveArrays = content.optJSONArray("live");
					if (liveArrays != null) {
						int length = liveArrays.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = liveArrays.optJSONObject(i);
							MatchInfo info = new MatchInfo();
							// Side 1 takes the plain team keys, side 2 the keys prefixed with
							// "other".
							info.teamId1 = object.optInt("teamId");
							info.teamId2 = object.optInt("otherTeamId");
							info.teamIcon1 = object.optString("teamIcon");
							info.teamIcon2 = object.optString("otherTeamIcon");
							info.teamName1 = object.optString("teamName");
							info.teamName2 = object.optString("otherTeamName");
							info.teamWinCount1 = object.optInt("teamWinCount");
							info.teamWinCount2 = object
									.optInt("otherTeamWinCount");
							info.hasBegun = object.optString("hasBegun");
							info.videoPath = object.optString("vedioPath");
							info.name = object.optString("name");
							t.liveList.add(info);
						}
					}
					JSONArray preLiveArrays = content.optJSONArray("livePre");
					if (preLiveArrays != null) {
						int length = preLiveArrays.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = preLiveArrays.optJSONObject(i);
							PreLiveInfo info = new PreLiveInfo();
							info.beginTime = object.optString("beginTime");
							// The upcoming match's id is read from resultId, not from an id key.
							info.matchId = object.optInt("resultId");
							info.teamName1 = object.optString("teamName");
							info.teamName2 = object.optString("otherTeamName");
							t.preLiveList.add(info);
						}
					}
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
		MatchLiveData mData = (MatchLiveData) params[1];

		String request = generateRequest();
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
