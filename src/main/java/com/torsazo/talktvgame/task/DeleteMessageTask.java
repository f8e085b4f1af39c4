/*
 * Asks the server to delete the messages named in one id string and records how many it reports
 * removed. doInBackground takes Context, a ResultCode holder and the id string, builds the request
 * through generateRequest, sends it with NetUtil and hands the reply to parse. parse writes the
 * count into the holder's code. The returned integer tells the caller which of the five outcomes
 * occurred, with the server's text left in errMsg for outcome 4.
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
 * 删除通知任务
 */
public class DeleteMessageTask extends BaseTask<ResultCode> {
    
    public DeleteMessageTask(NetConnectionListener listener, String method) {
        super(listener, method);
    }

    @Override
    public String generateRequest(Object... params) {
        JSONObject jsonObject = new JSONObject();
        String ids = (String)params[0];
        try {
            jsonObject.put("method", method);
            jsonObject.put("version", "1.1.2");
            jsonObject.put("client", Constants.SOURCE_ANDROID);
            jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
            // The string is passed through as given; the ids are not split or checked here.
            jsonObject.put("messageIds", ids);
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
            int resultCode = jsonObj.optInt("code", -1);
            if (resultCode == 0) {
                JSONObject content = jsonObj.optJSONObject("content");
                if (content != null) {
                    // A missing count yields 0 from optInt, so a success reply can still leave
                    // code at 0; e.g. {"code":0,"content":{"count":3}} sets code to 3.
                    data.code = content.optInt("count");
                } else {
                    error = "parseErr";
                }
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
        ResultCode data = (ResultCode)params[1];
        String ids = (String)params[2];
        String request = generateRequest(ids);
        // A null reply is taken as no response and maps to result 3 below.
        String returnValue = NetUtil.execute(context, request, null);
        if (!TextUtils.isEmpty(request)) {
            if (returnValue == null) {
                resultValue = 3;
            } else {
                String msg = parse(data, returnValue);
                if (msg == null) {
                    resultValue = 2;
                } else if ("parseErr".equals(msg)) {
                    resultValue = 1;
                } else {
                    errMsg = msg;
                    resultValue = 4;
                }
            }
        }
        return resultValue;
    }
}
