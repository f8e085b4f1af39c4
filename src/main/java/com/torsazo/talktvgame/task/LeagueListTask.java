/*
 * Loads one page of leagues for a game type into a caller-supplied list. doInBackground unpacks
 * its arguments, has generateRequest build the JSON body, sends it with NetUtil.execute, passes
 * the reply to parse, and maps the outcome to an integer status, keeping any server message in
 * errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.League;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeagueListTask extends BaseTask<ArrayList<League>> {

	public LeagueListTask(NetConnectionListener connectionListener,
			String method, boolean isLoadMore) {
		super(connectionListener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("client", Constants.SOURCE_ANDROID);
			jsonObject.put("method", method);
			jsonObject.put("version", "1.0.6");
			jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);

			int gameType = (Integer) params[0];
			int first = (Integer) params[1];
			int count = (Integer) params[2];

			jsonObject.put("gameType", gameType);
			jsonObject.put("first", first);
			jsonObject.put("count", count);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(ArrayList<League> mData, String response) {
		String errorMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code", -1);
			if (code == 0) {
				JSONObject content = jsonObject.optJSONObject("content");
				if (content != null) {
					JSONArray array = content.optJSONArray("match");
					if (array != null) {
						int length = array.length();
						for (int i = 0; i < length; i++) {
							League league = new League();
							JSONObject object = array.optJSONObject(i);
							league.id = object.optInt("id");
							league.name = object.optString("name");
							league.intro = object.optString("intro");
							league.pic = object.optString("pic");
							league.canJoin = object.optBoolean("canClick");
							league.zoneId = object.optInt("zoneId");
							mData.add(league);
						}
					}
				}

			} else {
				errorMsg = jsonObject.optString("msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "parseErr";
		}
		return errorMsg;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Context context = (Context) params[0];
		int first = (Integer) params[3];
		int count = (Integer) params[4];
		int gametype = (Integer) params[2];

		String clientRequest = generateRequest(gametype, first, count);
		if (clientRequest == null) {
			// request error
			return 0;
		}
		String response = NetUtil.execute(context, clientRequest, null);
		if (response == null) {
			// network error
			return 3;
		}

		@SuppressWarnings("unchecked")
		ArrayList<League> mData = (ArrayList<League>) params[1];

		String errorMsg = parse(mData, response);
		if (errorMsg == null) {
			// success
			return 2;
		} else if ("parseErr".equals(errorMsg)) {
			// parse error
			return 1;
		}
		this.errMsg = errorMsg;
		// error reported by the server
		return 4;
	}
}
