/*
 * Fetches the matches the current user has joined and appends them to a caller-supplied list of
 * MatchSystem entries. generateRequest sends only the current user's session and id, and parse
 * turns each match object into a MatchSystem. doInBackground ties them together over
 * NetUtil.execute and maps the outcome to an integer code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchSystem;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinedMatchListTask extends BaseTask<List<MatchSystem>> {

    public JoinedMatchListTask(NetConnectionListener netListener, String method) {
        super(netListener, method);
    }

    @Override
    public String generateRequest(Object... args) {
        JSONObject request = new JSONObject();
        try {
            request.put("method", method);
            request.put("version", "1.1.2");
            request.put("client", Constants.SOURCE_ANDROID);
            request.put("jsession", UserInfo.getCurretnUser().jsession);
            // The user is identified by the current user's session token and user id at the moment
            // the request is built.
            request.put("userId", UserInfo.getCurretnUser().userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    @Override
    public String parse(List<MatchSystem> data, String json) {
        String errMsg = "parseErr";
        try {
            JSONObject rootObj = new JSONObject(json);
            int errCode = -1;
            // A missing code reads as -1, so only an explicit 0 counts as success.
            errCode = rootObj.optInt("code", -1);
            if(errCode == 0) {
                JSONObject content = rootObj.optJSONObject("content");
                if(null != content) {
                    JSONArray contentJay = content.optJSONArray("match");
                    if(null != contentJay) {
                        int length = contentJay.length();
                        // Entries are appended to the given list without clearing it, so reusing
                        // one list across calls keeps the earlier matches.
                        for(int i=0; i<length; i++) {
                            JSONObject temp = contentJay.optJSONObject(i);
                            MatchSystem ms = new MatchSystem();
                            ms.icon = temp.optString("icon");
                            // When a key is missing, numeric fields default to 0 and text fields
                            // to an empty string.
                            ms.id = temp.optInt("id");
                            ms.name = temp.optString("name");
                            ms.playerId = temp.optInt("playerId");
                            ms.teamId = temp.optInt("teamId");
                            ms.teamLeaderId = temp.optInt("teamLeaderId");
                            data.add(ms);
                        }
                    }
                    // Success needs only the content object. If the match array is missing, the
                    // list is left unchanged and the call still succeeds.
                    errMsg = null;
                }
            } else {
                errMsg = rootObj.optString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errMsg;
    }

    @Override
    protected Integer doInBackground(Object... args) {
        int code;
        Context context = (Context) args[0];
        // Arguments: [0] Context, [1] the list to append to. The cast to List<MatchSystem> is
        // unchecked.
        List<MatchSystem> data = (List<MatchSystem>) args[1];
        String requestData = generateRequest();
        String returnValue = NetUtil.execute(context, requestData, null);
        // Codes: 0 empty request, 3 no reply, 2 success, 1 unparsable reply or missing content, 4
        // server error with its message in errMsg.
        if (!TextUtils.isEmpty(requestData)) {
            if (null == returnValue) {
                code = 3;
            } else {
                String errMsg = parse(data, returnValue);
                if (null == errMsg) {
                    // 解析返回值为null时，default
                    code = 2;
                } else if ("parseErr".equals(errMsg)) {
                    code = 1;
                } else {
                    code = 4;
                    this.errMsg = errMsg;
                }
            }
        } else {
            code = 0;
        }
        return code;
    }

}
