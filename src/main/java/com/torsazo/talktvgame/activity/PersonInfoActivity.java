/*
 * Shows a player's profile card, the players of their team and the team's recent records, and
 * offers the actions that fit the viewer. getData starts a MatchPlayerDetailTask that fills a
 * fresh PlayerInfo; onNetEnd sends that result to updateUI, which draws the card and then calls
 * showActions. showActions picks the buttons from the stored playerId, teamId and isTeamLeader
 * preferences. On the user's own profile it also writes those team values back. Invite, quit and
 * agree/refuse results come back through the same onNetEnd, which toasts them and reloads. A
 * non-null detailTask marks a load in flight: getData skips while it is set, onNetEnd clears it,
 * and onDestroy cancels it.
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
import com.torsazo.talktvgame.adapter.MatchRecentRecordAdapter;
import com.torsazo.talktvgame.adapter.PlayerListAdapter;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.AgreeJoinTeamTask;
import com.torsazo.talktvgame.task.InvitePlayerTask;
import com.torsazo.talktvgame.task.MatchPlayerDetailTask;
import com.torsazo.talktvgame.task.QuitTeamTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

/**
 * 队员信息：资料卡、所在战队的队员和战绩。extra playerId；type 为1是自己刚保存的资料；
 * 带 messageId 时是入队申请，可同意或拒绝。自己的资料可编辑、建战队、退出战队，队长可邀请无战队的队员
 */
public class PersonInfoActivity extends BaseActivity implements
		NetConnectionListener, OnClickListener {

	/**
	 * Used for both the edit screen and the create-team screen, so a RESULT_OK from either one
	 * closes this page.
	 */
	private static final int REQUEST_EDIT = 1;

	/**
	 * This is 0 when the extra is missing, and it is sent to the detail task as it stands.
	 */
	int playerId;
	/**
	 * A value above 0 means the page was opened from a join request, which shows the agree and
	 * refuse buttons.
	 */
	int messageId;
	PlayerInfo info;
	private SharedPreferences sp;
	/**
	 * Non-null only while a detail load runs, which guards against starting two loads at once.
	 */
	private MatchPlayerDetailTask detailTask;

	private ImageView icon;
	private TextView name;
	private TextView detail;
	private Button editBtn, createTeamBtn, inviteBtn, quitBtn, agreeBtn,
			refuseBtn;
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
		messageId = getIntent().getIntExtra("messageId", 0);
		sp = getSharedPreferences(Constants.PLAYER, MODE_PRIVATE);
		editBtn = button(R.id.info_edit);
		createTeamBtn = button(R.id.info_create_team);
		inviteBtn = button(R.id.info_invite);
		quitBtn = button(R.id.info_quit);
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

	/**
	 * If a load is already running, a second call, such as a double tap on retry, does nothing.
	 */
	private void getData() {
		if (detailTask == null) {
			errText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// A new object on each load, so fields from an earlier response cannot leak into this
			// one. The task fills it in place.
			info = new PlayerInfo();
			detailTask = new MatchPlayerDetailTask(this, "matchPlayerDetail");
			detailTask.execute1(this, info, playerId);
		}
	}

	private void updateUI() {
		imageLoader.loadImage(icon, info.icon, R.drawable.enroll_person_default);
		name.setText(info.name);
		// A sex of 2 selects the woman string; every other value, 0 included, shows as man.
		detail.setText(getString(R.string.person_info_detail,
				getString(info.sex == 2 ? R.string.sex_woman : R.string.sex_man),
				info.level, info.position, info.hero, info.record, info.intro));
		players.setAdapter(new PlayerListAdapter(this, info.players));
		records.setAdapter(new MatchRecentRecordAdapter(this, info.teamRecord));
		showActions();
	}

	private Button button(int id) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(this);
		return button;
	}

	/**
	 * Example: the stored playerId is 5 and info.id is 5, so mine is true. If player 5 is the
	 * flagged leader of their team, edit shows, create-team hides because hasTeam is true, and
	 * quit hides because leader is true.
	 */
	private void showActions() {
		int me = sp.getInt("playerId", 0);
		// Type 1 counts as mine even with no stored id. The me != 0 check stops a profile whose id
		// is 0 from matching an empty preference.
		boolean mine = getIntent().getIntExtra("type", 0) == 1
				|| (me != 0 && me == info.id);
		boolean leader = false;
		// Leader is true only if the viewed player's own entry in the list carries the leader
		// flag. An empty list leaves it false.
		for (PlayerInfo player : info.players) {
			leader |= player.isTeamLeader && player.id == info.id;
		}
		// 记下自己所在的战队，邀请和处理消息时要用
		if (mine) {
			// The teamId is stored as 0 when there is no team, so the teamId > 0 test for the
			// invite button fails later.
			sp.edit().putInt("teamId", info.hasTeam ? info.teamId : 0)
					.putBoolean("hasTeam", info.hasTeam)
					.putBoolean("isTeamLeader", leader).commit();
		}
		show(editBtn, mine);
		show(createTeamBtn, mine && !info.hasTeam);
		show(quitBtn, mine && info.hasTeam && !leader);
		// The invite button relies on preferences written earlier by this or another screen: the
		// viewer must lead a team and the viewed player must have none.
		show(inviteBtn, !mine && !info.hasTeam && sp.getInt("teamId", 0) > 0
				&& sp.getBoolean("isTeamLeader", false));
		show(agreeBtn, messageId > 0);
		show(refuseBtn, messageId > 0);
	}

	private static void show(View view, boolean shown) {
		view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_edit:
			startActivityForResult(new Intent(this, PersonEditActivity.class)
					.putExtra("player", info).putExtra("playerId", info.id),
					REQUEST_EDIT);
			break;
		case R.id.info_create_team:
			startActivityForResult(new Intent(this, TeamEditActivity.class)
					.putExtra("playerId", info.id), REQUEST_EDIT);
			break;
		case R.id.info_invite:
			// The arguments are the viewer's own id, the viewer's stored team and the viewed
			// player's id, in that order.
			new InvitePlayerTask(this, "invitePlayer").execute1(this,
					new ResultCode(), sp.getInt("playerId", 0),
					sp.getInt("teamId", 0), info.id);
			break;
		case R.id.info_quit:
			// The quit button shows only on the user's own profile, so info.id is the viewer's id
			// here.
			new QuitTeamTask(this, "quitTeam").execute1(this, new ResultCode(),
					info.id, info.teamId);
			break;
		case R.id.info_agree:
		case R.id.info_refuse:
			// Agree and refuse share one task. The last argument is 1 for agree and 0 for refuse.
			new AgreeJoinTeamTask(this, "agreeJoinTeam").execute1(this,
					new ResultCode(), messageId, v.getId() == R.id.info_agree ? 1 : 0);
			break;
		default:
			// Only the error text reaches this branch, because every button has its own case. It
			// retries the load.
			getData();
			break;
		}
	}

	/** 编辑界面保存后会打开新的信息页，这一页不再需要 */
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
		// Every method other than the detail load is a user action. Its result is reported and
		// followed by a reload, not drawn directly.
		if (!"matchPlayerDetail".equals(method)) {
			// Only code 2 counts as success. On failure the server message is shown, or a generic
			// one if it is null.
			if (code != 2) {
				Toast.makeText(this, msg != null ? msg
						: getString(R.string.enroll_op_failed), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, R.string.info_done, Toast.LENGTH_SHORT).show();
			if ("agreeJoinTeam".equals(method)) {
				// Clearing messageId hides agree and refuse after the reload. RESULT_OK tells the
				// opener that the message was handled.
				messageId = 0;
				setResult(RESULT_OK);
			}
			// Reloads so the buttons and player list match the new team state.
			getData();
			return;
		}
		// On failure the error layout shows and its text becomes the retry target.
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
		// Stops an unfinished detail load once the page is gone.
		if (detailTask != null) {
			detailTask.cancel(true);
		}
	}
}
