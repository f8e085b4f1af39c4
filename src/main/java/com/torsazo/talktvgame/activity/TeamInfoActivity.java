package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.MatchRecordAdapter;
import com.torsazo.talktvgame.adapter.PlayerListAdapter;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.MatchTeamDetailTask;
import com.torsazo.talktvgame.task.QuitTeamTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 战队信息：资料、队员和战绩。extra teamId
 */
public class TeamInfoActivity extends BaseActivity implements
		NetConnectionListener, OnClickListener {

	int teamId;
	TeamInfo info;
	private MatchTeamDetailTask detailTask;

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
		setTitle(R.string.team_info);
		teamId = getIntent().getIntExtra("teamId", 0);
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
			info = new TeamInfo();
			detailTask = new MatchTeamDetailTask(this, "matchTeamDetail");
			detailTask.execute1(this, info, teamId);
		}
	}

	private void updateUI() {
		imageLoader.loadImage(icon, info.pic, R.drawable.enroll_team_default);
		name.setText(info.name);
		detail.setText(getString(R.string.team_info_detail, info.stage,
				info.record, info.intro));
		players.setAdapter(new PlayerListAdapter(this, info.players));
		records.setAdapter(new MatchRecordAdapter(this, info));
	}

	/** 队长移除一名队员（队员列表的编辑状态） */
	public void deletePlayer(PlayerInfo player) {
		new QuitTeamTask(this, "quitTeam").execute1(this, new ResultCode(),
				player.id, teamId, info.teamLeaderId);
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
		if ("quitTeam".equals(method)) {
			if (code == 2) {
				getData();
			} else {
				Toast.makeText(this, msg != null ? msg
						: getString(R.string.enroll_op_failed), Toast.LENGTH_SHORT).show();
			}
			return;
		}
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
