/*
 * Sends an invitation from one player to another for a team in the fixed match Constants.MATCHID
 * and reports whether the server accepted it. doInBackground builds the request with
 * generateRequest, sends it with NetUtil.execute, and maps the string from parse to an integer
 * code.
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

public class InvitePlayerTask extends BaseTask<ResultCode> {
    public InvitePlayerTask(NetConnectionListener netListener,
            String method) {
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
            // Expects three boxed Integers: inviter id, team id and invited player id. The inviter
            // is sent as playerId.
            int inviterId = (Integer) args[0];
            int teamId = (Integer) args[1];
            int otherPlayerId = (Integer) args[2];
            request.put("playerId", inviterId);
            request.put("matchId", Constants.MATCHID);
            request.put("teamId", teamId);
            request.put("otherPlayerId", otherPlayerId);
        } catch (JSONException e) {
            // On a JSONException the partly filled request is still returned and sent.
            e.printStackTrace();
        }
        return request.toString();
    }

    @Override
    public String parse(ResultCode data, String json) {
        String errMsg = "parseErr";
        try {
            JSONObject rootObj = new JSONObject(json);
            int errCode = -1;
            // A missing code reads as -1, so only an explicit 0 counts as success.
            errCode = rootObj.optInt("code", -1);
            if(errCode == 0) {
                // data.code is set to 1 only on success; on failure it keeps its prior value.
                data.code = 1;
                errMsg = null;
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
        // Arguments: [0] Context, [1] ResultCode to fill, [2] inviter id, [3] team id, [4] invited
        // player id, with all ids as Integer.
        Context context = (Context) args[0];
        ResultCode data = (ResultCode) args[1];
        int inviterId = (Integer) args[2];
        int teamId = (Integer) args[3];
        int otherPlayerId = (Integer) args[4];
        String requestData = generateRequest(inviterId,teamId,otherPlayerId);
        String returnValue = NetUtil.execute(context, requestData, null);
        // Codes: 0 empty request, 3 no reply, 2 accepted, 1 unparsable reply, 4 server error with
        // its message in errMsg.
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
