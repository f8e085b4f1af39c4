/*
 * Fetches the stages offered for a search and appends them to the caller's list. doInBackground
 * builds a request carrying the method name and the current user's session, sends it through
 * NetUtil.execute, and passes the reply text to parse. parse reports through its return value:
 * null when the stages were read, "parseErr" when the reply can't be read, or the server's msg
 * text. doInBackground then maps that value to an integer result code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.Stage;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取查找时的阶段
 */
public class FindStageTask extends BaseTask<List<Stage>> {

    public FindStageTask(NetConnectionListener connListener,
            String method) {
        super(connListener, method);
    }

    @Override
    public String generateRequest(Object... data) {
        // The arguments are ignored; apart from method and session, every field is a constant. A
        // JSONException from put is printed, and the partly filled object is still returned.
        JSONObject holder = new JSONObject();
        try {
            holder.put("method", method);
            holder.put("version", "1.1.2");
            holder.put("client", Constants.SOURCE_ANDROID);
            holder.put("jsession", UserInfo.getCurretnUser().jsession);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    @Override
    public String parse(List<Stage> data, String json) {
        String ret = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A reply without a code counts as -1, a server error. parse then returns
            // optString("msg"), which is "" if msg is absent.
            int code = jsonObj.optInt("code", -1);
            if (code == 0) {
                JSONObject content = jsonObj.optJSONObject("content");
                if (content != null) {
                    JSONArray array = content.optJSONArray("stage");
                    if (array != null) {
                        int length = array.length();
                        // Stages are appended, so entries already in data stay. An entry lacking
                        // id or value gets 0 or "".
                        for (int i = 0; i < length; i++) {
                            JSONObject temp = array.optJSONObject(i);
                            Stage sg = new Stage();
                            sg.id = temp.optInt("id");
                            sg.value = temp.optString("value");
                            data.add(sg);
                        }
                    }
                } else {
                    // A success code with no content object is handled like an unreadable reply.
                    return "parseErr";
                }
            } else {
                ret = jsonObj.optString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret = "parseErr";
        }
        return ret;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        int ret;
        Context context = (Context) params[0];
        // params[0] must be the Context and params[1] the List<Stage> to fill. The cast is
        // unchecked.
        List<Stage> object = (List<Stage>) params[1];
        String req = generateRequest();
        String jsonStr = NetUtil.execute(context, req, null);

        // Result codes: 3 for a null reply, 2 when parse returns null, 1 for "parseErr", and 4 for
        // any other text. For example, {"code":5,"msg":"x"} gives 4 with errMsg "x", and
        // {"code":5} gives 4 with errMsg "".
        if (!TextUtils.isEmpty(req)) {
            if (jsonStr == null) {
                ret = 3;
            } else {
                String apiRet = parse(object, jsonStr);
                if (apiRet == null) {
                    ret = 2;
                } else if ("parseErr".equals(apiRet)) {
                    ret = 1;
                } else {
                    errMsg = apiRet;
                    ret = 4;
                }
            }
        } else ret = 0;
        return ret;
    }

}
