/*
 * Fetches the current user's messages and appends them to a caller-supplied list. doInBackground
 * builds the request with generateRequest, sends it with NetUtil.execute, lets parse turn each
 * entry into a MessageInfo and maps the outcome to an integer status, keeping any server message
 * in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MessageInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListTask extends BaseTask<List<MessageInfo>> {

	public MessageListTask(NetConnectionListener connectionListener,
			String method, boolean isLoadMore) {
		super(connectionListener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", method);
			jsonObject.put("version", "1.1.2");
			jsonObject.put("client", Constants.SOURCE_ANDROID);
			jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
			jsonObject.put("userId", UserInfo.getCurretnUser().userId);
			jsonObject.put("first", 0);
			jsonObject.put("count", 120);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@Override
	public String parse(List<MessageInfo> t, String response) {
		String errMsg = null;
		try {
			JSONObject object = new JSONObject(response);
			int code = object.optInt("code", -1);
			if (code == 0) {
				JSONObject content = object.optJSONObject("content");
				if (content != null) {
					JSONArray messageArray = content.optJSONArray("message");
					if (messageArray != null) {
						int length = messageArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject messageObject = messageArray.optJSONObject(i);
							MessageInfo info = new MessageInfo();
							info.content = messageObject.optString("content");
							info.goodAt = messageObject.optString("goodAt");
							info.id = messageObject.optInt("id");
							info.matchId = messageObject.optInt("matchId");
							info.matchStage = messageObject.optString("matchStage");
							info.messageTime = messageObject.optString("messageTime");
							// status is taken from the approve key; userName and userPhoto below
							// come from name and icon.
							info.status = messageObject.optInt("approve");
							info.teamId = messageObject.optInt("teamId");
							info.type = messageObject.optInt("type");
							info.userId = messageObject.optInt("userId");
							info.userName = messageObject.optString("name");
							info.userPhoto = messageObject.optString("icon");
							info.playerId = messageObject.optInt("playerId");
							t.add(info);
						}
					}
				} else {
					errMsg = "parseErr";
				}
			} else {
				errMsg = object.optString("msg");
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
		@SuppressWarnings("unchecked")
		List<MessageInfo> mData = (List<MessageInfo>) params[1];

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
