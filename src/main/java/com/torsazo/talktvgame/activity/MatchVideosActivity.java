package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.MatchVideosAdapter;
import com.torsazo.talktvgame.entity.MatchVideoResult;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.MatchVideoListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 一场比赛的视频，extra id 为比赛结果id
 */
public class MatchVideosActivity extends BaseActivity implements
		NetConnectionListener, OnClickListener {

	private StickyListHeadersListView list;
	private RelativeLayout loadingLayout;
	private TextView errText;
	private LinearLayout progressBar;
	private MatchVideoResult result;
	private MatchVideoListTask videoTask;
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_videos);
		setTitle(R.string.match_videos);
		list = (StickyListHeadersListView) findViewById(R.id.match_video_list);
		loadingLayout = (RelativeLayout) findViewById(R.id.errLayout);
		errText = (TextView) findViewById(R.id.err_text);
		errText.setOnClickListener(this);
		progressBar = (LinearLayout) findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) findViewById(R.id.loading_img);
		imageLoader.loadImage(loadingImg, null, ResData.getInstance()
				.getResourceId(this, "progress_loading", 2));
		getData();
	}

	private void getData() {
		if (videoTask == null) {
			errText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			result = new MatchVideoResult();
			videoTask = new MatchVideoListTask(this, "matchVideoList");
			videoTask.execute1(this, result, getIntent().getIntExtra("id", 0));
		}
	}

	@Override
	public void onClick(View v) {
		getData();
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		progressBar.setVisibility(View.GONE);
		if (code != 2) {
			errText.setText(R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
		} else if (result.videos.size() > 0) {
			loadingLayout.setVisibility(View.GONE);
			list.setAdapter(new MatchVideosAdapter(this, result));
		} else {
			errText.setText(R.string.no_data);
			errText.setVisibility(View.VISIBLE);
		}
		videoTask = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoTask != null) {
			videoTask.cancel(true);
		}
	}
}
