/*
 * Lists recommended apps with their icon and name, and opens an app's address when it is tapped.
 * load fills a new RecommendAppParser through GetRecommandAppTask. onNetEnd turns parser.apps into
 * rows, and onItemClick reads the same parser.apps list, so row positions match app positions.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.task.GetRecommandAppTask;
import com.torsazo.talktvgame.temp.NetConnectionListener;
import com.torsazo.talktvgame.temp.RecommendAppParser;
import com.torsazo.talktvgame.temp.RecommendAppRequest;

/**
 * 推荐应用，点击打开下载地址
 */
public class RecommendAppActivity extends HomeListActivity implements
		NetConnectionListener {

	private RecommendAppParser parser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.recommend_app);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void load() {
		// A new parser on each load, so apps from an earlier load are dropped.
		parser = new RecommendAppParser();
		new GetRecommandAppTask(this).execute(this, new RecommendAppRequest(0, 20), parser);
	}

	@Override
	public void onNetBegin(String method) {
		showLoading();
	}

	/** 无响应时 result 也是null，所以没有应用就当作失败，可点击重试 */
	@Override
	public void onNetEnd(String result, String method) {
		rows.clear();
		for (RecommendData app : parser.apps) {
			// The third column is null, so the rows carry no description.
			rows.add(new String[] { app.pic, app.name, null });
		}
		showResult(!rows.isEmpty());
	}

	@Override
	public void onCancel(String method) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes parser.apps, which is in the same order as rows.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parser.apps.get(position).url)));
	}
}
