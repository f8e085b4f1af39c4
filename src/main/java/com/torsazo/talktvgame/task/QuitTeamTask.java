/*
 * Asks the server to remove a player from a team in the match fixed by Constants.MATCHID.
 * doInBackground unpacks the task arguments, generateRequest turns them into JSON, NetUtil sends
 * it, and parse maps the reply onto the caller's ResultCode. The outcome comes back as a status
 * integer, with any server message kept in errMsg.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QuitTeamTask extends BaseTask<ResultCode> {
	public QuitTeamTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}

	@Override
	public String generateRequest(Object... params) {
		JSONObject job = new JSONObject();
		try {
			job.put("method", method);
			job.put("version", "1.1.2");
			job.put("client", Constants.SOURCE_ANDROID);
			job.put("jsession", UserInfo.getCurretnUser().jsession);
			// The positional order here is teamId, playerId, then an optional teamLeaderId, which
			// doInBackground takes from its own params[3], params[2] and params[4].
			job.put("playerId", ((Integer) params[1]));
			job.put("matchId", Constants.MATCHID);
			job.put("teamId", ((Integer) params[0]));
			if (params.length >= 3) {
				job.put("teamLeaderId", ((Integer) params[2]));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return job.toString();
	}

	@Override
	public String parse(ResultCode data, String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			// A reply without a code reads as -1, so it goes down the message branch even when no
			// msg is present.
			int code = jobj.optInt("code", -1);

			if (code == 0) {
				data.code = 1;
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
		ResultCode resultCode = (ResultCode) params[1];
		int teamId = (Integer) params[3];
		int playerId = (Integer) params[2];
		String req;
		if (params.length >= 5) {
			int teamLeaderId = (Integer) params[4];
			req = generateRequest(teamId, playerId, teamLeaderId);
		} else {
			req = generateRequest(teamId, playerId);
		}

		String res = NetUtil.execute(con, req, null);
		// Status codes: 3 means no response, 2 success, 1 an unparseable reply, 4 a server message
		// stored in errMsg, and 0 an empty request string.
		if (!TextUtils.isEmpty(req)) {
			if (res == null)
				return 3;
			else {
				String msg = parse(resultCode, res);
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
