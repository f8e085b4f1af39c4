package com.torsazo.talktvgame.temp;

import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.SearchSubData;
import com.torsazo.talktvgame.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析节目搜索结果到 UserInfo.searchProgramList / searchSubList（每次都是新列表）
 */
public class SearchResultParser {

	/** @return null 成功, "parseErr" 解析失败, 否则为服务器的msg */
	public String parse(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			if (jsonObj.optInt("code", -1) != 0) {
				return jsonObj.optString("msg");
			}
			JSONObject content = jsonObj.getJSONObject("content");
			List<ProgramData> programs = new ArrayList<ProgramData>();
			JSONArray array = content.optJSONArray("program");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				ProgramData program = new ProgramData();
				program.programId = item.optLong("programId");
				program.name = item.optString("name");
				program.pic = item.optString("pic");
				programs.add(program);
			}
			List<SearchSubData> subs = new ArrayList<SearchSubData>();
			array = content.optJSONArray("sub");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				SearchSubData sub = new SearchSubData();
				sub.id = item.optLong("id");
				sub.name = item.optString("name");
				sub.programId = item.optLong("programId");
				sub.programName = item.optString("programName");
				sub.url = item.optString("url");
				sub.video = item.optString("video");
				subs.add(sub);
			}
			UserInfo.getCurretnUser().searchProgramList = programs;
			UserInfo.getCurretnUser().searchSubList = subs;
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return "parseErr";
		}
	}
}
