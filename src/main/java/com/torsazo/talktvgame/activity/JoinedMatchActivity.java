/*
 * Lists the matches the user has joined. JoinedMatchListTask loads them into results on start and
 * on retry, and the inner LeagueListAdapter shows them in a pull-to-refresh list. The list's empty
 * view, inflated from its own layout, holds the progress indicator and a text. onNetEnd fills that
 * text with an error or no-data message, and tapping it calls getData again. Each row shows a
 * match icon, and a tap on its cover view opens PersonInfoActivity for that match's player id.
 * joinedTask is non-null while a request runs, so getData does nothing until onNetEnd clears it.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.MatchSystem;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.JoinedMatchListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

public class JoinedMatchActivity extends BaseActivity implements NetConnectionListener, OnClickListener {

	JoinedMatchListTask joinedTask;

	private PullToRefreshListView ptrListView;

	private ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();
	
	private TextView errTextView;
	private LinearLayout progressBar;
	
    //data
	ArrayList<MatchSystem> results = new ArrayList<MatchSystem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaguelist_fragment);
		setTitle("参赛信息");
		initViews();
		getData();
	}
	
	private void getData() {
		if (joinedTask==null) {
			joinedTask = new JoinedMatchListTask(this, "joinedMatchList");
			joinedTask.execute1(this, results);
		}
	}

	protected void initViews() {
		ptrListView = (PullToRefreshListView) findViewById(R.id.ptrListView);
		// empty
		View emptyView = LayoutInflater.from(this).inflate(R.layout.loading_layout, null);
		errTextView = (TextView) emptyView.findViewById(R.id.err_text);
		errTextView.setOnClickListener(this);
		progressBar = (LinearLayout) emptyView.findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) emptyView.findViewById(R.id.loading_img);
		imageLoaderHelper.loadImage(loadingImg, null, ResData.getInstance().getResourceId(this, "progress_loading", 2));
		
		ptrListView.setEmptyView(emptyView);
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		// A retry shows the progress again in place of the error text.
		errTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if ("joinedMatchList".equals(method)) {
			switch (code) {
			case 0:
			case 1:
			case 3:
			case 4:
				errTextView.setText(R.string.loading_err_text);
				errTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case 2:// 成功
				// Set on every success but seen only when results is empty, because the empty view
				// gives way once the adapter has rows. The same text then also works as a retry.
				errTextView.setText(R.string.no_data);
				errTextView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				updateUI();
				break;
			}
			
			// Cleared only for this method's callbacks, which lets a tap on the text start another
			// request.
			joinedTask = null;
		}
	}
	
	private void updateUI(){
		// Each success builds a new adapter over the same results list, so the rows are whatever
		// the task put into it.
		ptrListView.setAdapter(new LeagueListAdapter(results));
	}

	@Override
	public void onClick(View v) {
		// The text view in the empty view is the only view with this listener, so it acts as the
		// retry control.
		if (v.getId() == R.id.err_text) {
			getData();
		}
	}
	
	private class LeagueListAdapter extends BaseAdapter {

		private ArrayList<MatchSystem> list;
		public LeagueListAdapter(ArrayList<MatchSystem> list){
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows and so shows the empty view.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Row views are recycled: a holder is made once per inflated view and kept as its tag,
			// so the view lookups run once per row view.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(JoinedMatchActivity.this).inflate(R.layout.leaguelist_item, null);
				viewHolder.programPic = (ImageView)convertView.findViewById(R.id.pic);
				viewHolder.coverView = (ImageView)convertView.findViewById(R.id.selectorView);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final MatchSystem temp = list.get(position);
			
			// The icon URL is set as the image's tag before loading, with a default image resource
			// looked up by name.
			viewHolder.programPic.setTag(temp.icon);
			imageLoaderHelper.loadImage(viewHolder.programPic, temp.icon, ResData.getInstance().getResourceId(JoinedMatchActivity.this, "league_list_default", 2));
			// A new listener is set on every bind, so a recycled row opens the player of the item
			// now in it, captured through the final temp.
			viewHolder.coverView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(JoinedMatchActivity.this, PersonInfoActivity.class);
					intent.putExtra("playerId", temp.playerId);
					startActivity(intent);
					
				}
			});
			
			return convertView;
		}

	}
	
	/**
	 * Holds a row's two image views and is stored as the row view's tag.
	 */
	public static class ViewHolder{

		public ImageView programPic;
		public ImageView coverView;
		
	}

}
