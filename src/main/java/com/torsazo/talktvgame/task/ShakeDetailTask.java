package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.entity.Prize;
import com.torsazo.talktvgame.entity.Shake;
import com.torsazo.talktvgame.net.NetConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇活动详情，填入调用者的 Shake（按其id），包括中奖信息
 */
public class ShakeDetailTask extends BaseTask<Shake> {

	public ShakeDetailTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			JSONObject request = newRequest("1.0.6");
			request.put("shakeId", (Integer) params[0]);
			return request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(Shake data, String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.getJSONObject("content");
			data.pic = content.optString("pic");
			data.intro = content.optString("intro");
			JSONObject win = content.optJSONObject("win");
			data.prize = null;
			if (win != null) {
				data.prize = new Prize();
				data.prize.winId = win.optInt("id");
				data.prize.name = win.optString("name");
				data.prize.submitted = win.optBoolean("submitted");
			}
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}

	/** params: Context, Shake */
	@Override
	protected Integer doInBackground(Object... params) {
		Shake shake = (Shake) params[1];
		return send((Context) params[0], generateRequest(shake.id), shake);
	}
}
