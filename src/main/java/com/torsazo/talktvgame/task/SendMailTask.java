/*
 * Sends a private message from the current user to another user and reads back the mail list the
 * server returns. doInBackground takes the recipient id and text, generateRequest wraps them with
 * the session in JSON, NetUtil sends it, and parse fills the caller's MailResult with the count
 * and one MailData per mail.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MailData;
import com.torsazo.talktvgame.entity.MailResult;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMailTask extends BaseTask<MailResult>{

	public SendMailTask(NetConnectionListener listener, String method) {
		super(listener, method);
	}
	
	@Override
	public String generateRequest(Object... params){
		JSONObject json = new JSONObject();
		try {
			json.put("method", method);
			json.put("version", "2.2");
			json.put("client", Constants.SOURCE_ANDROID);
			json.put("userId",UserInfo.getCurretnUser().userId);
			// params[0] is the recipient's id and params[1] the text, matching doInBackground's
			// params[2] and params[3].
			json.put("otherUserId",(Integer)params[0]);
			json.put("content",(String)params[1]);
			json.put("jsession", UserInfo.getCurretnUser().jsession);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public String parse(MailResult data, String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			int code = jobj.optInt("code", -1);
			if (code == 0) {
				JSONObject jc = jobj.optJSONObject("content");
				data.mailCount = jc.optInt("mailCount");
				// The mail array is read only when mailCount is above zero; a count of 0 leaves
				// data.mails unchanged.
				if(data.mailCount > 0){
					JSONArray ja = jc.optJSONArray("mail");
					for(int i=0;i< ja.length();i++){
						JSONObject temp = ja.optJSONObject(i);
						MailData ma = new MailData();
						ma.id = temp.optLong("id");
						ma.content = temp.optString("content");
						ma.pic = temp.optString("pic");
						ma.timeStemp = temp.optString("createTime");
						ma.sid = temp.optInt("sendUserId");
						ma.sUserName = temp.optString("sendUserName");
						ma.sUserPhoto = temp.optString("sendUserPic");
						
						// Mails whose sender id equals the current user's id are marked as sent by
						// this user; sender 7 with current user 7 gives isFromSelf true.
						if(ma.sid == UserInfo.getCurretnUser().userId){
							ma.isFromSelf =true;
						}else{
							ma.isFromSelf =false;
						}
						data.mails.add(ma);
					}
				}
				return null;
			} else {
				return jobj.optString("msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "parseErr";
	}

	@Override
	protected Integer doInBackground(Object... params) {
		Context con = (Context) params[0];
		MailResult data = (MailResult) params[1];
		int userId = (Integer)params[2];
		String content = (String)params[3];
		String req = generateRequest(userId,content);
		String res = NetUtil.execute(con, req, null);
		// Status codes: 3 means no response, 2 success, 1 a parse error, 4 a server message kept
		// in errMsg, and 0 an empty request.
		if (!TextUtils.isEmpty(req)) {
			if (res == null)
				return 3;
			else {
				String msg = parse(data, res);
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
