package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.PicTextAdapter;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * 首页打开的列表页：加载中、失败点击重试、暂无数据，每行为 {图片地址, 名称, 说明}
 */
public abstract class HomeListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	protected ArrayList<String[]> rows = new ArrayList<String[]>();
	protected ListView listView;
	private PicTextAdapter adapter;
	private View progressBar;
	private TextView errText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_list);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new PicTextAdapter(this, rows);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.errLayout));
		listView.setOnItemClickListener(this);
		progressBar = findViewById(R.id.progressBarLayout);
		errText = (TextView) findViewById(R.id.err_text);
		errText.setOnClickListener(this);
		new ImageLoaderHelper().loadImage((ImageView) findViewById(R.id.loading_img), null,
				ResData.getInstance().getResourceId(this, "progress_loading", 2));
		load();
	}

	/** 开始加载，结束时调用 showResult */
	protected abstract void load();

	protected void showLoading() {
		errText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void showResult(boolean success) {
		progressBar.setVisibility(View.GONE);
		errText.setText(success ? R.string.no_data : R.string.loading_err_text);
		errText.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/** 失败后点击重试 */
	@Override
	public void onClick(View v) {
		load();
	}
}
