package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.SearchSubData;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.SearchTask;
import com.torsazo.talktvgame.temp.SearchResultParser;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.DialogUtil;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多搜索结果（extra: key, type），只列一类，上拉加载下一页；点击行打开节目或播放视频
 */
public class MoreResultActivity extends BaseActivity implements
		NetConnectionListener, PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener {

	private static final int LIST_COUNT = 10;

	private String key;
	private int type;
	private PullToRefreshListView ptrListView;
	private List<ProgramData> programs = new ArrayList<ProgramData>();
	private List<SearchSubData> subs = new ArrayList<SearchSubData>();
	private ResultAdapter adapter = new ResultAdapter();
	private ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();
	private SearchTask searchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		key = getIntent().getStringExtra("key");
		type = getIntent().getIntExtra("type", SearchActivity.TYPE_PROGRAM);
		setContentView(R.layout.activity_more_result);
		setTitle(key + " - " + getString(type == SearchActivity.TYPE_PROGRAM
				? R.string.search_type_program : R.string.search_type_sub));
		ptrListView = (PullToRefreshListView) findViewById(R.id.ptrListView);
		ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ptrListView.setOnRefreshListener(this);
		ptrListView.setAdapter(adapter);
		ptrListView.setOnItemClickListener(this);
		search();
	}

	/** 与 SearchActivity 的结果行相同：节目打开详情，视频直接播放 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof ProgramData) {
			Intent intent = new Intent(this, ProgramActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("programId", ((ProgramData) item).programId);
			bundle.putString("programName", ((ProgramData) item).name);
			intent.putExtra("bundle", bundle);
			startActivity(intent);
		} else if (item instanceof SearchSubData) {
			SearchSubData subData = (SearchSubData) item;
			startActivity(CommonUtils.getPlayerIntent(this, subData.url, subData.video, "", "",
					2, (int) subData.programId, (int) subData.id, subData.programName,
					subData.name, ""));
		}
	}

	private void search() {
		if (searchTask == null) {
			int first = adapter.getCount();
			searchTask = new SearchTask(this, first > 0);
			searchTask.execute1(this, first, LIST_COUNT, key,
					new SearchResultParser());
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		search();
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		searchTask = null;
		ptrListView.onRefreshComplete();
		if (code != 2) {
			DialogUtil.alertToast(this, getString(R.string.search_failed));
			return;
		}
		// 本页的结果在 UserInfo 的搜索列表中
		int count;
		if (type == SearchActivity.TYPE_PROGRAM) {
			count = UserInfo.getCurretnUser().searchProgramList.size();
			programs.addAll(UserInfo.getCurretnUser().searchProgramList);
		} else {
			count = UserInfo.getCurretnUser().searchSubList.size();
			subs.addAll(UserInfo.getCurretnUser().searchSubList);
		}
		adapter.notifyDataSetChanged();
		// 不满一页即没有更多
		if (count < LIST_COUNT) {
			ptrListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	protected void onDestroy() {
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return type == SearchActivity.TYPE_PROGRAM ? programs.size() : subs.size();
		}

		@Override
		public Object getItem(int position) {
			return type == SearchActivity.TYPE_PROGRAM ? programs.get(position) : subs
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MoreResultActivity.this).inflate(
						R.layout.search_result_list_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
			if (type == SearchActivity.TYPE_PROGRAM) {
				name.setText(programs.get(position).name);
				imageLoaderHelper.loadImage(pic, programs.get(position).pic, ResData
						.getInstance().getResourceId(MoreResultActivity.this,
								"list_item_default", 2));
			} else {
				// 视频没有图片，显示播放图标
				name.setText(subs.get(position).name);
				imageLoaderHelper.loadImage(pic, null, R.drawable.search_play);
			}
			return convertView;
		}
	}
}
