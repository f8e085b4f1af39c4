/*
 * Builds a JSON request carrying the current session, a record id and a status. It posts the
 * request through NetUtil on the background thread and reports the outcome as a small integer
 * code. doInBackground takes the Context, a ResultCode holder, the id and the status in that
 * order, passes the last two to generateRequest, then feeds the raw reply to parse. parse marks
 * the holder with code 1 only when the server's code is 0; any other reply leaves the holder
 * untouched.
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

/**
 * 同意某玩家加入自己的球队
 */
public class AgreeJoinTeamTask extends BaseTask<ResultCode> {

    public AgreeJoinTeamTask(NetConnectionListener listener, String method) {
        super(listener, method);
    }

    @Override
    public String generateRequest(Object... params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", method);
            jsonObject.put("version", "1.1.2");
            jsonObject.put("client", Constants.SOURCE_ANDROID);
            jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
            // params must hold two Integers in this order; a missing or non-Integer entry throws
            // here, outside the JSONException catch.
            jsonObject.put("id", (Integer)params[0]);
            jsonObject.put("status", (Integer)params[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String parse(ResultCode data, String json) {
        String error = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A reply without a code field defaults to -1 and so takes the error branch, where its
            // msg, or an empty string if msg is absent, becomes the error text.
            int resultCode = jsonObj.optInt("code", -1);
            if (resultCode == 0) {
                data.code = 1;
            } else {
                error = jsonObj.optString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            error = "parseErr";
        }
        return error;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // 0: empty request, 1: parse error, 2: success, 3: no response, 4: server message
        Integer resultValue = 0;
        Context context = (Context)params[0];
        ResultCode result = (ResultCode)params[1];
        int id = (Integer)params[2];
        int status = (Integer)params[3];
        String request = generateRequest(id, status);
        String returnValue = NetUtil.execute(context, request, null);
        if (!TextUtils.isEmpty(request)) {
            if (returnValue == null) {
                resultValue = 3;
            } else {
                String msg = parse(result, returnValue);
                if (msg == null) {
                    resultValue = 2;
                } else if ("parseErr".equals(msg)) {
                    resultValue = 1;
                } else {
                    // errMsg is the inherited field the caller reads for result 4; e.g. the reply
                    // {"code":5,"msg":"full"} yields 4 with errMsg "full".
                    errMsg = msg;
                    resultValue = 4;
                }
            }
        }
        return resultValue;
    }
}
