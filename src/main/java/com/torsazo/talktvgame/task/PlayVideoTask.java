/*
 * Sends a playVideo request for one program off the UI thread: doInBackground takes a Context and
 * a program id, generateRequset builds JSON from the current user's session, and NetUtil sends it
 * without the reply being read.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.os.AsyncTask;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoTask extends AsyncTask<Object, Integer, Integer> {
	private String method = "playVideo";

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Integer doInBackground(Object... params) {
		Context con = (Context) params[0];
		// params[1] must be a boxed Integer; any other type fails the cast.
		int programId = (Integer) params[1];
		String req = generateRequset(programId);
		if( req != null ) {
			NetUtil.execute(con, req, null);
		}
		// The result is 0 whether or not a request was built and sent.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
	}

	private String generateRequset(int programId) {
		JSONObject job = new JSONObject();
		try {
			job.put("method", method);
			job.put("version", "2.2");
			job.put("client", Constants.SOURCE_ANDROID);
			job.put("jsession", UserInfo.getCurretnUser().jsession);
			// The userId field is left out of the request when it is 0.
			if (UserInfo.getCurretnUser().userId != 0)
				job.put("userId", UserInfo.getCurretnUser().userId);
			job.put("programId", programId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return job.toString();
	}
}
