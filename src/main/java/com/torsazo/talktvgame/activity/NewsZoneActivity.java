package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.NewsListTask;

import java.util.ArrayList;

/**
 * 资讯专区，bundle: zoneId, title；点击资讯打开网页
 */
public class NewsZoneActivity extends HomeListActivity implements
		NetConnectionListener {

	private ArrayList<RecommendData> news = new ArrayList<RecommendData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(getIntent().getBundleExtra("bundle").getString("title"));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void load() {
		new NewsListTask(this, "newsList").execute1(this, news,
				getIntent().getBundleExtra("bundle").getInt("zoneId"));
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		showLoading();
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		rows.clear();
		for (RecommendData item : news) {
			rows.add(new String[] { item.pic, item.name, null });
		}
		showResult(code == 2);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, WebBrowserActivity.class).putExtra("url",
				news.get(position).url).putExtra("title", news.get(position).name));
	}
}
