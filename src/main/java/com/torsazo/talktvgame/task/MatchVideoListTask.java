/*
 * Fetches the videos of one match result, identified by resultId, into a caller-supplied
 * MatchVideoResult. doInBackground passes the id to generateRequest, sends it with
 * NetUtil.execute, lets parse fill the result and maps the outcome to an integer status, saving
 * any server message in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchVideoResult;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.entity.VideoInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchVideoListTask extends BaseTask<MatchVideoResult> {

	public MatchVideoListTask(NetConnectionListener connectionListener,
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

			int resultId = (Integer) params[0];
			jsonObject.put("resultId", resultId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(MatchVideoResult t, String response) {
		String errMsg = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code", -1);
			if (code == 0) {
				JSONObject content = jsonObject.optJSONObject("content");
				if (content != null) {
					t.matchName = content.optString("matchName");
					t.teamName1 = content.optString("teamName");
					t.teamName2 = content.optString("otherTeamName");

					JSONArray videoArray = content.optJSONArray("video");
					if (videoArray != null) {
						int length = videoArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject object = videoArray.optJSONObject(i);
							VideoInfo info = new VideoInfo();
							// Each entry keeps a high-quality path, a plain videoPath and a webUrl
							// side by side.
							info.highQualityPath = object.optString("highQualityPath");
							info.icon = object.optString("icon");
							info.intro = object.optString("intro");
							info.playTime = object.optString("playTime");
							info.videoPath = object.optString("videoPath");
							info.webUrl = object.optString("webUrl");
							t.videos.add(info);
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
		MatchVideoResult mData = (MatchVideoResult) params[1];
		int resultId = (Integer) params[2];

		String request = generateRequest(resultId);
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
