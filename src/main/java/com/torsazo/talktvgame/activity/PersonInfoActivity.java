package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.MatchRecentRecordAdapter;
import com.torsazo.talktvgame.adapter.PlayerListAdapter;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.MatchPlayerDetailTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 队员信息：资料卡、所在战队的队员和战绩。extra playerId
 */
public class PersonInfoActivity extends BaseActivity implements
		NetConnectionListener, OnClickListener {

	int playerId;
	PlayerInfo info;
	private MatchPlayerDetailTask detailTask;

	private ImageView icon;
	private TextView name;
	private TextView detail;
	private ListView players;
	private ListView records;
	private RelativeLayout loadingLayout;
	private TextView errText;
	private LinearLayout progressBar;
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_info);
		setTitle(R.string.person_info);
		playerId = getIntent().getIntExtra("playerId", 0);
		icon = (ImageView) findViewById(R.id.info_icon);
		name = (TextView) findViewById(R.id.info_name);
		detail = (TextView) findViewById(R.id.info_detail);
		players = (ListView) findViewById(R.id.info_players);
		records = (ListView) findViewById(R.id.info_records);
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
		if (detailTask == null) {
			errText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			info = new PlayerInfo();
			detailTask = new MatchPlayerDetailTask(this, "matchPlayerDetail");
			detailTask.execute1(this, info, playerId);
		}
	}

	private void updateUI() {
		imageLoader.loadImage(icon, info.icon, R.drawable.enroll_person_default);
		name.setText(info.name);
		detail.setText(getString(R.string.person_info_detail,
				getString(info.sex == 2 ? R.string.sex_woman : R.string.sex_man),
				info.level, info.position, info.hero, info.record, info.intro));
		players.setAdapter(new PlayerListAdapter(this, info.players));
		records.setAdapter(new MatchRecentRecordAdapter(this, info.teamRecord));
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
		if (code == 2) {
			loadingLayout.setVisibility(View.GONE);
			updateUI();
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
			errText.setText(R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
		}
		detailTask = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (detailTask != null) {
			detailTask.cancel(true);
		}
	}
}
