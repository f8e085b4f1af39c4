/*
 * Registers the device's push details (device type, push user ID, channel ID) with the server as
 * an async task. doInBackground builds a JSON request through generateRequest, sends it with
 * NetUtil.execute and reads the reply through parse. It returns a status: 0 if the request could
 * not be built, 3 if there was no response, 2 on success, 1 if the reply is not JSON, and 4 for a
 * server error, which also sets errMsg.
 */
package com.torsazo.talktvgame.pushmessage;

import android.content.Context;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.task.BaseTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPushInfoTask extends BaseTask<Object> {

	public UploadPushInfoTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject jsonObject = new JSONObject();
		try {
			// Besides the push fields, the request carries the constructor's method, a fixed
			// version and client, and the current user's jsession and tvfanUserId.
			jsonObject.put("method", this.method);
			jsonObject.put("version", "1.0.5");
			jsonObject.put("client", Constants.SOURCE_ANDROID);
			jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
			// Here params must be exactly (Integer, String, String), which doInBackground passes
			// after stripping the Context.
			int deviceType = (Integer) params[0];
			String userId = (String) params[1];
			String channelId = (String) params[2];
			jsonObject.put("deviceType", deviceType);
			jsonObject.put("userId", userId);
			jsonObject.put("channelId", channelId);
			jsonObject.put("tvfanUserId", UserInfo.getCurretnUser().userId);
		} catch (JSONException e) {
			e.printStackTrace();
			// A null request is mapped to status 0 by doInBackground.
			return null;
		}

		return jsonObject.toString();
	}

	@Override
	public String parse(Object data, String returnValue) {
		try {
			JSONObject jsonObject = new JSONObject(returnValue);
			// The default of 1 makes a reply with none of the three keys count as an error. The
			// keys are checked in order and the first present one wins, e.g. {"errcode":0} returns
			// null.
			int errCode = 1;
			if (jsonObject.has("code")) {
				errCode = jsonObject.optInt("code");
			} else if (jsonObject.has("errcode")) {
				errCode = jsonObject.optInt("errcode");
			} else if (jsonObject.has("errorCode")) {
				errCode = jsonObject.optInt("errorCode");
			}
			if (errCode == 0) {
				// 结果为0,没有错误信息
				return null;
			}
			// A nonzero code yields the server's "msg", or "" when it is absent.
			return jsonObject.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The "parseErr" sentinel is reached only when the reply is not valid JSON.
		return "parseErr";
	}

	@Override
	protected Integer doInBackground(Object... params) {
		// Expects (Context, Integer, String, String).
		Context context = (Context) params[0];
		int deviceType = (Integer) params[1];
		String userId = (String) params[2];
		String channelId = (String) params[3];

		String request = generateRequest(deviceType, userId, channelId);
		if (request == null) {
			return 0;
		}
		String returnValue = NetUtil.execute(context, request, null);
		if (returnValue == null) {
			return 3;
		}
		// parse does not use its data argument.
		String parseError = parse(new Object(), returnValue);
		if (parseError == null) {
			return 2;
		} else if ("parseErr".equals(parseError)) {
			// A server message that is literally "parseErr" would also land here.
			return 1;
		}
		errMsg = parseError;
		return 4;

	}
}
