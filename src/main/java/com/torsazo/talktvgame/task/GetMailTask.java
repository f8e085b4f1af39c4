/*
 * Fetches one page of private messages between the current user and another user. doInBackground
 * unpacks the other user's id, the offset and the page size, then builds the request from them
 * plus the current user's id and session. parse records the server's total mail count and appends
 * each mail to data.mails, marking the ones the current user sent. The isLoadMore flag is only
 * handed to BaseTask's constructor.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MailData;
import com.torsazo.talktvgame.entity.MailResult;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailTask extends BaseTask<MailResult> {

    public GetMailTask(NetConnectionListener connListener,
            String method, boolean isLoadMore) {
        super(connListener, method, isLoadMore);
    }

    @Override
    public String generateRequest(Object... data) {
        JSONObject holder = new JSONObject();
        try {
            holder.put("method", method);
            holder.put("version", "2.2");
            holder.put("client", Constants.SOURCE_ANDROID);
            // data[0] is the other user's id, data[1] the offset and data[2] the page size. This
            // matches the order doInBackground passes them in.
            holder.put("first", (Integer) data[1]);
            holder.put("count", (Integer) data[2]);
            holder.put("userId", UserInfo.getCurretnUser().userId);
            holder.put("otherUserId", (Integer) data[0]);
            holder.put("jsession", UserInfo.getCurretnUser().jsession);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.toString();
    }

    @Override
    public String parse(MailResult data, String json) {
        String ret = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.optInt("code", -1);
            if (code == 0) {
                JSONObject content = jsonObj.optJSONObject("content");
                // mailCount defaults to 0. Mails are read only when it is positive, so a reply
                // with count 0 leaves data.mails untouched even if it holds a mail array.
                data.mailCount = content.optInt("mailCount");
                if (data.mailCount > 0) {
                    JSONArray mails = content.optJSONArray("mail");
                    // Mails are appended after those already in data.mails, so reusing one
                    // MailResult across pages keeps the earlier pages.
                    for (int i = 0; i < mails.length(); i++) {
                        JSONObject mail = mails.optJSONObject(i);
                        MailData m = new MailData();
                        m.id = mail.optLong("id");
                        m.content = mail.optString("content");
                        m.pic = mail.optString("pic");
                        // createTime is stored as the server's string, unconverted.
                        m.timeStemp = mail.optString("createTime");
                        m.sid = mail.optInt("sendUserId");
                        m.sUserName = mail.optString("sendUserName");
                        m.sUserPhoto = mail.optString("sendUserPic");
                        // isFromSelf compares the sender with whoever is the current user at parse
                        // time.
                        if (m.sid == UserInfo.getCurretnUser().userId) {
                            m.isFromSelf = true;
                        } else {
                            m.isFromSelf = false;
                        }
                        data.mails.add(m);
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

    // 0：调用参数错误，1：消息解析错误，2：成功，3：无网络或网络错误，4：业务错误
    @Override
    protected Integer doInBackground(Object... params) {
        int ret;
        Context context = (Context) params[0];
        MailResult object = (MailResult) params[1];
        // params must be Context, MailResult, then three Integers: other user id, offset and
        // count. For example, (ctx, result, 42, 20, 10) asks for 10 mails with user 42, starting
        // at offset 20.
        int uId = (Integer) params[2];
        int first = (Integer) params[3];
        int count = (Integer) params[4];
        String req = generateRequest(uId, first, count);
        String jsonStr = NetUtil.execute(context, req, null);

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
                    // The server's msg is kept in errMsg for the caller; it is "" if the reply has
                    // no msg.
                    ret = 4;
                }
            }
        } else {
        	ret = 0;
        } 
        return ret;
    }

}
