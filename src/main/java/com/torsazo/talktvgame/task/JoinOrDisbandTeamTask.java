/*
 * Sends a team membership request for a player and a team in match Constants.MATCHID. The request
 * body is the same for either operation; only the method string given to the constructor tells the
 * server which one to perform. doInBackground builds the request, sends it through NetUtil.execute
 * and maps the result of parse to an integer code.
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

public class JoinOrDisbandTeamTask extends BaseTask<ResultCode> {
    /**
     * Holds the same method name that is passed to the superclass; generateRequest reads this
     * field.
     */
    String method;
    public JoinOrDisbandTeamTask(NetConnectionListener netListener,
            String method) {
        super(netListener, method);
        this.method = method;
    }

    @Override
    public String generateRequest(Object... args) {
        JSONObject request = new JSONObject();
        try {
            request.put("method", method);
            request.put("version", "1.1.2");
            request.put("client", Constants.SOURCE_ANDROID);
            request.put("jsession", UserInfo.getCurretnUser().jsession);
            // Expects two boxed Integers: the player id, then the team id.
            int playerId = (Integer) args[0];
            int teamId = (Integer) args[1];
            request.put("playerId", playerId);
            request.put("matchId", Constants.MATCHID);
            request.put("teamId", teamId);
        } catch (JSONException e) {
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
            // A missing code reads as -1, so only an explicit 0 counts as success, and success
            // sets data.code to 1.
            errCode = rootObj.optInt("code", -1);
            if(errCode == 0) {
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
        // Arguments: [0] Context, [1] ResultCode to fill, [2] player id, [3] team id.
        Context context = (Context) args[0];
        ResultCode data = (ResultCode) args[1];
        int playerId = (Integer) args[2];
        int teamId = (Integer) args[3];
        String requestData = generateRequest(playerId,teamId);
        String returnValue = NetUtil.execute(context, requestData, null);
        // Codes: 0 empty request, 3 no reply, 2 success, 1 unparsable reply, 4 server error whose
        // message goes to errMsg.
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
