/*
 * Creates a team on the server. generateRequest packs the TeamInfo fields, the creator's user id,
 * the session and the Base64 team icon into one JSON request, and parse copies the new team's id
 * from the reply into a ResultCode holder. doInBackground expects Context, TeamInfo, an Integer
 * user id and ResultCode in that order, runs the network call through NetUtil, and turns the
 * outcome into codes 1 to 4. The icon is read from the shared UserModify state rather than from
 * TeamInfo, so it must be stored there before the task starts.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.temp.UserModify;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建球队任务
 */
public class CreateTeamTask extends BaseTask<ResultCode> {

    public CreateTeamTask(NetConnectionListener listener, String method) {
        super(listener, method);
    }

    @Override
    public String generateRequest(Object... params) {
        JSONObject jsonObject = new JSONObject();
        TeamInfo teamInfo = (TeamInfo)params[0];
        int userId = (Integer)params[1];
        try {
            jsonObject.put("method", method);
            jsonObject.put("version", "1.1.2");
            jsonObject.put("client", Constants.SOURCE_ANDROID);
            jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
            jsonObject.put("teamName", teamInfo.name);
            // The icon comes from UserModify.current() instead of params, so whatever picture was
            // last stored there is sent.
            jsonObject.put("picIcon", UserModify.current().pic_Base64);//队标
            jsonObject.put("createBy", userId);
            jsonObject.put("matchStageId", teamInfo.stageId);//比赛阶段id
            jsonObject.put("matchId", Constants.MATCHID);//项目id，赋常量
            jsonObject.put("declaration", teamInfo.intro);
            // teamInfo.id is sent as well, so whatever the caller set in it goes to the server
            // unchanged.
            jsonObject.put("teamId", teamInfo.id);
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
                    // A content object without teamId gives 0 from optInt, so the call still
                    // counts as success with code 0.
                    data.code = content.optInt("teamId");
                } else {
                    // A code-0 reply that lacks content is treated like unparsable JSON, giving
                    // result 1 rather than 4.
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
        TeamInfo teamInfo = (TeamInfo)params[1];
        Integer userId = (Integer)params[2];
        ResultCode data = (ResultCode)params[3];
        String request = generateRequest(teamInfo, userId);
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
