/*
 * Shows a team's profile, players and records, with actions chosen by the viewer's role. getData
 * fills a fresh TeamInfo through MatchTeamDetailTask. onNetEnd sends that result to updateUI, then
 * showActions. showActions works out leader and member from the stored playerId and keeps the
 * stored teamId, hasTeam, isTeamLeader and isFull preferences in step. Join, quit, disband, remove
 * and agree/refuse results come back through onNetEnd: a disband clears the stored team and closes
 * the page, and any other success reloads. managing survives reloads because each new adapter is
 * given its current value.
 */
package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.MatchRecordAdapter;
import com.torsazo.talktvgame.adapter.PlayerListAdapter;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.AgreeJoinTeamTask;
import com.torsazo.talktvgame.task.JoinOrDisbandTeamTask;
import com.torsazo.talktvgame.task.MatchTeamDetailTask;
import com.torsazo.talktvgame.task.QuitTeamTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 战队信息：资料、队员和战绩。extra teamId；带 messageId 时是入队邀请，可同意或拒绝。
 * 队长可编辑、解散、管理队员；队员可退出；其他队员可申请加入
 */
public class TeamInfoActivity extends BaseActivity implements
		NetConnectionListener, OnClickListener {

	private static final int REQUEST_EDIT = 1;

	int teamId;
	/**
	 * A value above 0 means the page shows a team invite, which hides join and shows agree and
	 * refuse.
	 */
	int messageId;
	TeamInfo info;
	private SharedPreferences sp;
	private PlayerListAdapter playerAdapter;
	// 队长在管理队员（队员行显示删除）
	private boolean managing;
	private MatchTeamDetailTask detailTask;

	private ImageView icon;
	private TextView name;
	private TextView detail;
	private Button editBtn, joinBtn, quitBtn, disbandBtn, manageBtn,
			agreeBtn, refuseBtn;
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
		messageId = getIntent().getIntExtra("messageId", 0);
		sp = getSharedPreferences(Constants.PLAYER, MODE_PRIVATE);
		editBtn = button(R.id.info_edit);
		joinBtn = button(R.id.info_join);
		quitBtn = button(R.id.info_quit);
		disbandBtn = button(R.id.info_disband);
		manageBtn = button(R.id.info_manage);
		agreeBtn = button(R.id.info_agree);
		refuseBtn = button(R.id.info_refuse);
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
			// A new object on each load, so nothing from the previous response stays in it.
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
		playerAdapter = new PlayerListAdapter(this, info.players);
		// Reapplies the manage mode, so a reload after removing a player keeps the delete controls
		// showing.
		playerAdapter.setEdit(managing);
		players.setAdapter(playerAdapter);
		records.setAdapter(new MatchRecordAdapter(this, info));
		showActions();
	}

	private Button button(int id) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(this);
		return button;
	}

	/**
	 * Example: the stored playerId is 7, teamLeaderId is 7 and the player ids are {7,8,9,10,11}.
	 * The viewer is then leader and member, isFull is stored as true, edit, disband and manage
	 * show, and quit and join hide.
	 */
	private void showActions() {
		int me = sp.getInt("playerId", 0);
		boolean leader = me != 0 && me == info.teamLeaderId;
		boolean member = false;
		for (PlayerInfo player : info.players) {
			member |= player.id == me;
		}
		// 记下自己所在的战队，满员时不再处理入队申请
		if (member) {
			sp.edit().putInt("teamId", teamId).putBoolean("hasTeam", true)
					.putBoolean("isTeamLeader", leader).commit();
		} else if (sp.getInt("teamId", 0) == teamId) {
			sp.edit().putInt("teamId", 0).putBoolean("hasTeam", false)
					.putBoolean("isTeamLeader", false).commit();
		}
		if (leader) {
			// A team counts as full at 5 or more players. Only the leader's stored flag is
			// updated.
			sp.edit().putBoolean("isFull", info.players.size() >= 5).commit();
		}
		show(editBtn, leader);
		show(disbandBtn, leader);
		show(manageBtn, leader);
		show(quitBtn, member && !leader);
		// Join needs a known viewer id, no membership and no pending invite message.
		show(joinBtn, me != 0 && !member && messageId == 0);
		show(agreeBtn, messageId > 0);
		show(refuseBtn, messageId > 0);
	}

	private static void show(View view, boolean shown) {
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/** 队长移除一名队员（队员列表的编辑状态） */
	public void deletePlayer(PlayerInfo player) {
		// Unlike the viewer's own quit, this call also sends the leader id.
		new QuitTeamTask(this, "quitTeam").execute1(this, new ResultCode(),
				player.id, teamId, info.teamLeaderId);
	}

	@Override
	public void onClick(View v) {
		int me = sp.getInt("playerId", 0);
		switch (v.getId()) {
		case R.id.info_edit:
			startActivityForResult(new Intent(this, TeamEditActivity.class)
					.putExtra("team", info).putExtra("playerId", me), REQUEST_EDIT);
			break;
		case R.id.info_manage:
			managing = !managing;
			// Switches delete mode on the existing adapter without reloading.
			playerAdapter.setEdit(managing);
			break;
		case R.id.info_join:
			new JoinOrDisbandTeamTask(this, "joinTeam").execute1(this,
					new ResultCode(), me, teamId);
			break;
		case R.id.info_disband:
			new JoinOrDisbandTeamTask(this, "disbandTeam").execute1(this,
					new ResultCode(), me, teamId);
			break;
		case R.id.info_quit:
			new QuitTeamTask(this, "quitTeam").execute1(this, new ResultCode(),
					me, teamId);
			break;
		case R.id.info_agree:
		case R.id.info_refuse:
			new AgreeJoinTeamTask(this, "agreeJoinTeam").execute1(this,
					new ResultCode(), messageId, v.getId() == R.id.info_agree ? 1 : 0);
			break;
		default:
			// Only the error text reaches this branch, because all seven buttons have their own
			// case. It retries the load.
			getData();
			break;
		}
	}

	/** 编辑界面保存后会打开新的战队页，这一页不再需要 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if (!"matchTeamDetail".equals(method)) {
			if (code != 2) {
				Toast.makeText(this, msg != null ? msg
						: getString(R.string.enroll_op_failed), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, R.string.info_done, Toast.LENGTH_SHORT).show();
			// The team no longer exists, so the stored team is cleared and the page closes without
			// a reload.
			if ("disbandTeam".equals(method)) {
				sp.edit().putInt("teamId", 0).putBoolean("hasTeam", false)
						.putBoolean("isTeamLeader", false).commit();
				finish();
				return;
			}
			if ("agreeJoinTeam".equals(method)) {
				messageId = 0;
				// Clearing messageId hides agree and refuse after the reload. RESULT_OK tells the
				// opener that the invite was handled.
				setResult(RESULT_OK);
			}
			getData();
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
		// Cleared in both branches so the next getData call can start a new load.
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
