/*
 * Searches by name for teams or players in the match set by Constants.MATCHID, and groups the hits
 * by stage into a StageInfo. doInBackground stores the search type in the findType field before it
 * builds the request. That order matters because parse reads the field, not the request, to decide
 * whether each stage's "team" or "player" array is read. Each stage that has the chosen array
 * becomes one SearchInfo, appended to data.teams or data.players. Replies map to result codes the
 * same way as in FindStageTask.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.entity.StageInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找球队/球员
 */
public class FindTeamOrPlayerTask extends BaseTask<StageInfo> {
    /**
     * Set in doInBackground before parse runs. A value of 0 reads teams and any other value reads
     * players. A parse call made without doInBackground sees the default 0 and reads teams.
     */
    private int findType; //查找队伍或球员

    public FindTeamOrPlayerTask(NetConnectionListener connListener,
            String method) {
        super(connListener, method);
    }

    @Override
    public String generateRequest(Object... data) {
        JSONObject holder = new JSONObject();
        try {
            holder.put("method", method);
            holder.put("version", "1.1.2");
            holder.put("client", Constants.SOURCE_ANDROID);
            holder.put("jsession", UserInfo.getCurretnUser().jsession);
            holder.put("matchId", Constants.MATCHID);
            holder.put("name", (String) data[0]);
            holder.put("findType", (Integer) data[1]);
            holder.put("first", 0);
            holder.put("count", 20);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    @Override
    public String parse(StageInfo data, String json) {
        String ret = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.optInt("code", -1);
            // Only a non-zero or missing code returns msg. A success reply with no content or no
            // stage array returns null, so an empty search still counts as success (code 2),
            // unlike FindStageTask.
            if (code == 0) {
                JSONObject content = jsonObj.optJSONObject("content");
                if (content != null) {
                    JSONArray stageList = content.optJSONArray("stage");
                    if (stageList != null) {
                        int stageLen = stageList.length();
                        for (int j = 0; j < stageLen; j++) {
                            JSONObject stageTemp = stageList.optJSONObject(j);
                            // findType doesn't change inside the loop, so every stage of one reply
                            // is read the same way.
                            if (findType == 0) {
                                JSONArray array = stageTemp
                                        .optJSONArray("team");
                                if (array != null) {
                                    int length = array.length();
                                    // Each stage gets its own list, so teams from different stages
                                    // are never mixed.
                                    List<TeamInfo> jsonTeams = new ArrayList<TeamInfo>();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject temp = array.optJSONObject(i);
                                        TeamInfo tInfo = new TeamInfo();
                                        tInfo.id = temp.optInt("id");
                                        tInfo.matchId = temp.optInt("matchId");
                                        tInfo.name = temp.optString("name");
                                        tInfo.pic = temp.optString("icon");
                                        tInfo.lackCount = temp
                                                .optInt("lackCount");
                                        jsonTeams.add(tInfo);
                                    }
                                    // A stage without a "team" array adds nothing. For example,
                                    // three stages where one lacks "team" yield two SearchInfo
                                    // entries.
                                    SearchInfo sTemp = new SearchInfo();
                                    sTemp.teamList = jsonTeams;
                                    sTemp.id = stageTemp.optInt("id");
                                    sTemp.value = stageTemp.optString("value");
                                    // data.teams must already be a list. New groups go after any
                                    // entries it holds.
                                    data.teams.add(sTemp);
                                }
                            } else {
                                JSONArray array = stageTemp
                                        .optJSONArray("player");
                                if (array != null) {
                                    int length = array.length();
                                    List<PlayerInfo> jsonPlayers = new ArrayList<PlayerInfo>();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject temp = array.optJSONObject(i);
                                        PlayerInfo pInfo = new PlayerInfo();
                                        pInfo.id = temp.optInt("id");
                                        pInfo.matchId = temp.optInt("matchId");
                                        // The player's display name comes from nickName, the icon
                                        // from picIcon, and position from goodAt.
                                        pInfo.name = temp.optString("nickName");
                                        pInfo.icon = temp.optString("picIcon");
                                        pInfo.position = temp.optString("goodAt");
                                        jsonPlayers.add(pInfo);
                                    }
                                    SearchInfo sTemp = new SearchInfo();
                                    sTemp.playerList = jsonPlayers;
                                    sTemp.id = stageTemp.optInt("id");
                                    sTemp.value = stageTemp.optString("value");
                                    data.players.add(sTemp);
                                }
                            }
                        } //end of stageList loop
                    }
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
        // params must be Context, StageInfo, String name, then an Integer type. A null type throws
        // NullPointerException when unboxed into int.
        StageInfo object = (StageInfo) params[1];
        String name = (String) params[2];
        int findType = (Integer) params[3];
        // This must happen before parse, which reads this field.
        this.findType = findType;
        String req = generateRequest(name, findType);

        String jsonStr = NetUtil.execute(context, req, null);
        // 3 for a null reply, 2 for success, 1 for "parseErr", 4 with errMsg set to the server
        // text.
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
