/*
 * Sends the winner's name, contact and winId. The reply carries no data, so send receives null and
 * parse checks only the code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.net.NetConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传中奖者的姓名和联系方式
 */
public class InfoUploadTask extends BaseTask<Object> {

	public InfoUploadTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			JSONObject request = newRequest("1.1.2");
			request.put("name", (String) params[0]);
			request.put("contact", (String) params[1]);
			// Each param must already be the type it is cast to, or a ClassCastException is
			// thrown.
			request.put("winId", (Integer) params[2]);
			return request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(Object data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A code of 0 returns null, which means success. Any other code, including a missing
			// one, returns msg and ends as code 4.
			return jsonObj.optInt("code", -1) == 0 ? null : jsonObj
					.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, String name, String contact, Integer winId */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0],
				generateRequest(params[1], params[2], params[3]), null);
	}
}
