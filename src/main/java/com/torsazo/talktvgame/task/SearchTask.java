package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.temp.SearchResultParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 节目搜索，结果由 SearchResultParser 放入 UserInfo 的搜索列表
 */
public class SearchTask extends BaseTask<SearchResultParser> {

	public SearchTask(NetConnectionListener listener, boolean isLoadMore) {
		super(listener, "programSearch", isLoadMore);
	}

	@Override
	public String generateRequest(Object... params) {
		try {
			JSONObject request = newRequest("1.1.2");
			request.put("first", (Integer) params[0]);
			request.put("count", (Integer) params[1]);
			request.put("keyword", (String) params[2]);
			return request.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String parse(SearchResultParser parser, String json) {
		return parser.parse(json);
	}

	/** params: Context, Integer first, Integer count, String keyword, SearchResultParser */
	@Override
	protected Integer doInBackground(Object... params) {
		return send((Context) params[0],
				generateRequest(params[1], params[2], params[3]),
				(SearchResultParser) params[4]);
	}
}
