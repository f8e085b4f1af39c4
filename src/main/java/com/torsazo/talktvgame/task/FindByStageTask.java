/*
 * Searches one stage of the fixed match for teams and players by name and adds the hits to a
 * StageInfo. doInBackground unpacks Context, StageInfo, search key, find type, stage id and row
 * offset, then passes the last four to generateRequest, which builds a paged request of 20 rows.
 * parse reads both the team and the player arrays from content, so either or both may be filled,
 * and appends each item to the first group in data.teams and data.players. Results are appended
 * and never cleared, so the caller must reset StageInfo between fresh searches and supply at least
 * one group in each list.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.StageInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据联赛查询球队/球员
 */
public class FindByStageTask extends BaseTask<StageInfo> {

    /**
     * generateRequest reads this copy of the method name, which the constructor sets.
     */
    private String method;
    
    public FindByStageTask(NetConnectionListener listener, String method, boolean isLoadMore) {
        super(listener, method, isLoadMore);
        this.method = method;
    }

    @Override
    public String generateRequest(Object... params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", method);
            jsonObject.put("version", "1.1.2");
            jsonObject.put("client", Constants.SOURCE_ANDROID);
            jsonObject.put("jsession", UserInfo.getCurretnUser().jsession);
            jsonObject.put("matchId", Constants.MATCHID);
            // generateRequest expects name, findType, stageId, offset. This differs from the order
            // doInBackground receives them in.
            jsonObject.put("stageId", (Integer)params[2]);
            jsonObject.put("findType", (Integer)params[1]);
            jsonObject.put("name", (String)params[0]);
            // The page size is fixed at 20. The row offset is sent only when loading more.
            // Otherwise it is always 0, whatever offset is passed.
            jsonObject.put("first", isLoadMore ? (Integer)params[3] : 0);
            jsonObject.put("count", 20);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String parse(StageInfo data, String json) {
        String error = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            int resultCode = jsonObj.optInt("code", -1);
            if (resultCode == 0) {
                JSONObject content = jsonObj.optJSONObject("content");
                if (content != null) {
                    
                    // A missing team array is skipped without error, so a reply with only players
                    // still succeeds.
                    JSONArray tArray = content.optJSONArray("team");
                    if (tArray != null) {
                        int count = tArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject temp = tArray.optJSONObject(i);
                            TeamInfo tinfo = new TeamInfo();
                            tinfo.id = temp.optInt("id");
                            tinfo.lackCount = temp.optInt("lackCount");
                            tinfo.name = temp.optString("name");
                            tinfo.pic = temp.optString("icon");
                            // Each team goes into the first group's teamList; if teams has no
                            // group yet, this call fails outside the JSONException catch.
                            data.teams.get(0).teamList.add(tinfo);
                        }
                    }
                    
                    // Player fields are mapped by key, with goodAt stored as position; absent
                    // string keys give empty strings from optString.
                    JSONArray pArray = content.optJSONArray("player");
                    if (pArray != null) {
                        int count = pArray.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject temp = pArray.optJSONObject(i);
                            PlayerInfo pinfo = new PlayerInfo();
                            pinfo.id = temp.optInt("id");
                            pinfo.name = temp.optString("name");
                            pinfo.icon = temp.optString("icon");
                            pinfo.position = temp.optString("goodAt");
                            data.players.get(0).playerList.add(pinfo);
                        }
                    }
                } else {
                    // A code-0 reply without content is reported as a parse error, result 1.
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
        // The param order is Context, StageInfo, search key, find type, stage id, row offset.
        Context context = (Context)params[0];
        StageInfo data = (StageInfo)params[1];
        String key = (String)params[2];
        int type = (Integer)params[3];
        int stageId = (Integer)params[4];
        int first = (Integer)params[5];
        String request = generateRequest(key, type, stageId, first);
        String returnValue = NetUtil.execute(context, request, null);
        if (!TextUtils.isEmpty(request)) {
            if (returnValue == null) {
                resultValue = 3;
            } else {
                // If parse fails partway, the items already appended stay in data.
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
