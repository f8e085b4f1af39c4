/*
 * Hosts three action-bar tabs, each of which puts a new fragment into enroll_content, and opens
 * related screens from the menu. onCreate starts FindStageTask, which fills stages; on code 2 the
 * static stageValues and stageIds lists are rebuilt with a placeholder entry first. The rules menu
 * item starts JoinToKnowTask, which fills rules; on code 2 its content is shown in a dialog.
 * onNetEnd tells the two tasks apart by the method name given to each task, and a non-2 result for
 * the rules task shows a toast.
 */
package com.torsazo.talktvgame.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.Stage;
import com.torsazo.talktvgame.fragment.EnrollLiveFragment;
import com.torsazo.talktvgame.fragment.RecentMatchFragment;
import com.torsazo.talktvgame.fragment.TeamShowFragmentRefresh;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.FindStageTask;
import com.torsazo.talktvgame.task.JoinToKnowTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 赛事：球队风采、比赛直播、近期赛果三个标签页（extra index 选中的页）；菜单有查找、报名、参赛信息和参赛须知。
 * 赛段列表放在 stageValues/stageIds 中，第0项是“请选择”，供编辑界面使用
 */
public class EnrollMainActivity extends BaseActivity implements
		ActionBar.TabListener, NetConnectionListener {

	/**
	 * These lists are static so other screens can read them. They are parallel, so index i in one
	 * matches index i in the other, and they keep their last contents across instances of this
	 * activity.
	 */
	public static List<String> stageValues = new ArrayList<String>();
	public static List<Integer> stageIds = new ArrayList<Integer>();

	private List<Stage> stages = new ArrayList<Stage>();
	private ResultCode rules = new ResultCode();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enroll_main);
		setTitle(R.string.menu_enroll);
		// Without the extra, the first tab is selected.
		int index = getIntent().getIntExtra("index", 0);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int[] titles = { R.string.enroll_tab_team, R.string.enroll_tab_live,
				R.string.enroll_tab_recent };
		for (int i = 0; i < titles.length; i++) {
			// The second argument selects the tab whose position equals index, and selecting a tab
			// runs onTabSelected, which installs its fragment.
			bar.addTab(bar.newTab().setText(titles[i]).setTabListener(this),
					i == index);
		}
		new FindStageTask(this, "findStage").execute1(this, stages);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment;
		// Positions 1 and 2 have their own fragments; every other position gets the team fragment.
		switch (tab.getPosition()) {
		case 1:
			fragment = new EnrollLiveFragment();
			break;
		case 2:
			fragment = new RecentMatchFragment();
			break;
		default:
			fragment = new TeamShowFragmentRefresh();
			break;
		}
		// A new fragment is created on each selection, so a tab does not keep its earlier state
		// when the user returns to it.
		ft.replace(R.id.enroll_content, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.enroll_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_info_search:
			startActivity(new Intent(this, InfoSearchActivity.class));
			return true;
		case R.id.action_enroll:
			startActivity(new Intent(this, PersonEditActivity.class));
			return true;
		case R.id.action_joined:
			startActivity(new Intent(this, JoinedMatchActivity.class));
			return true;
		case R.id.action_rules:
			new JoinToKnowTask(this, "joinToKnow").execute1(this, rules);
			return true;
		default:
			return super.onOptionsItemSelected(item);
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
		if ("findStage".equals(method)) {
			// When the code is not 2, the static lists keep whatever an earlier load left in them.
			if (code == 2) {
				stageValues.clear();
				stageIds.clear();
				stageValues.add(getString(R.string.enroll_stage_hint));
				// The hint entry is paired with id 0 so that both lists stay the same length.
				stageIds.add(0);
				for (Stage stage : stages) {
					stageValues.add(stage.value);
					stageIds.add(stage.id);
				}
			}
			// stages is cleared after either outcome, so the next FindStageTask starts from an
			// empty list.
			stages.clear();
		} else if (code == 2) {
			new AlertDialog.Builder(this).setTitle(R.string.enroll_rules)
					.setMessage(rules.content)
					.setPositiveButton(R.string.ok, null).show();
		} else {
			// If the task gives no message, a generic load-failed text is shown instead.
			Toast.makeText(this, msg != null ? msg
					: getString(R.string.enroll_load_failed), Toast.LENGTH_SHORT).show();
		}
	}
}
