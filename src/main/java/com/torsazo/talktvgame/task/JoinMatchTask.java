/*
 * Registers the current user as a player in the match Constants.MATCHID and returns the player id
 * the server assigns. The request sends the profile from a PlayerInfo plus the current user's
 * Base64 picture. doInBackground builds the request, sends it with NetUtil.execute and turns the
 * result of parse into an integer code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.temp.UserModify;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinMatchTask extends BaseTask<ResultCode> {
    public JoinMatchTask(NetConnectionListener netListener,
                         String method) {
        super(netListener, method);
    }

    @Override
    public String generateRequest(Object... args) {
        JSONObject request = new JSONObject();
        PlayerInfo info = (PlayerInfo)args[0];
        try {
            request.put("method", method);
            request.put("version", "1.1.2");
            request.put("client", Constants.SOURCE_ANDROID);
            request.put("jsession", UserInfo.getCurretnUser().jsession);
            request.put("userId", UserInfo.getCurretnUser().userId);
            request.put("matchId", Constants.MATCHID);
            // PlayerInfo fields map to these server keys: name to nickName, position to goodAt,
            // hero to goodAtHero, stageId to matchStageId, intro to declaration, record to
            // fightingResult, and id to playerId.
            request.put("nickName", info.name);
            request.put("sex", info.sex);
            request.put("goodAt", info.position);
            request.put("goodAtHero", info.hero);
            request.put("matchStageId", info.stageId);
            request.put("declaration", info.intro);
            request.put("fightingResult", info.record);
            request.put("playerId", info.id);
            // The icon comes from UserModify's current state, not from PlayerInfo, so it is sent
            // only if it was set there before the task runs.
            request.put("picIcon", UserModify.current().pic_Base64);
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
                // A code of 0 without a content object leaves "parseErr", so doInBackground
                // reports 1.
                if(null != content) {
                    // The assigned player id is returned through data.code; optInt gives 0 if
                    // playerId is missing.
                    data.code = content.optInt("playerId");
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
        // Arguments: [0] Context, [1] PlayerInfo to send, [2] ResultCode that receives the player
        // id.
        Context context = (Context) args[0];
        PlayerInfo info = (PlayerInfo)args[1];
        ResultCode data = (ResultCode) args[2];
        String requestData = generateRequest(info);
        String returnValue = NetUtil.execute(context, requestData, null);
        // Codes: 0 empty request, 3 no reply, 2 joined, 1 unparsable reply or missing content, 4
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
