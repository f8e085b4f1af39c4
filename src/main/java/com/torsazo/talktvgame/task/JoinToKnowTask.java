/*
 * Fetches a list of text notices and joins them into one string on a ResultCode. The request
 * carries no session or user data. doInBackground builds the request, sends it through
 * NetUtil.execute, and maps the result of parse to an integer code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinToKnowTask extends BaseTask<ResultCode> {

    public JoinToKnowTask(NetConnectionListener netListener,
            String method) {
        super(netListener, method);
    }

    @Override
    public String generateRequest(Object... args) {
        JSONObject request = new JSONObject();
        try {
            // The operation name is always the literal "joinToKnow", whatever method string the
            // constructor received.
            request.put("method", "joinToKnow");
            request.put("version", "1.1.2");
            request.put("client", Constants.SOURCE_ANDROID);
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
            errCode = rootObj.optInt("code", -1);
            if(errCode == 0) {
                JSONObject content = rootObj.optJSONObject("content");
                if(null != content) {
                    // Success needs both the content object and a msg array inside it; without
                    // either, the result stays "parseErr".
                    JSONArray contentJay = content.optJSONArray("msg");
                    if(null != contentJay) {
                        int length = contentJay.length();
                        if(length > 0) {
                            StringBuilder builder = new StringBuilder();
                            for(int i=0; i<length; i++) {
                                // Each item's text is followed by a newline, so items "a" and "b"
                                // give "a\nb\n". An item without a content key adds the text
                                // "null".
                                builder.append(contentJay.optJSONObject(i).opt("content") + "\n");
                            }
                            data.content = builder.toString();
                        } else {
                            // An empty array still counts as success, with empty text.
                            data.content = "";
                        }
                        errMsg = null;
                    }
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
        String requestData = generateRequest();
        String returnValue = NetUtil.execute(context, requestData, null);
        if (!TextUtils.isEmpty(requestData)) {
            if (null == returnValue) {
                code = 3;
            } else {
                // The ResultCode in args[1] is read only after a reply has arrived.
                ResultCode data = (ResultCode) args[1];
                String errMsg = parse(data, returnValue);
                // Codes: 0 empty request, 3 no reply, 2 success, 1 unparsable reply or missing
                // array, 4 server error with its message in errMsg.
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
