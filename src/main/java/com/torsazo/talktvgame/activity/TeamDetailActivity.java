/*
 * Shows a league team as one list row, built from its picture, name and formatted follower count,
 * using the shared list screen of HomeListActivity. TeamDetailTask fills team in place using the
 * bundle id. Only code 2 adds the row, and tapping the row does nothing.
 */
package com.torsazo.talktvgame.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torsazo.talktvgame.entity.Team;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.TeamDetailTask;
import com.torsazo.talktvgame.utils.CommonUtils;

/**
 * 联赛战队的资料，bundle: id, name
 */
public class TeamDetailActivity extends HomeListActivity implements
		NetConnectionListener {

	private Team team = new Team();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title is set from the bundle name before super.onCreate runs.
		setTitle(getIntent().getBundleExtra("bundle").getString("name"));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void load() {
		// The bundle id is read again on each load. TeamDetailTask writes its result into team.
		new TeamDetailTask(this, "teamDetail").execute1(this, team,
				getIntent().getBundleExtra("bundle").getInt("id"));
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		showLoading();
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		// Rows are cleared first, so a failed load leaves the list empty and not stale.
		rows.clear();
		if (code == 2) {
			// The follower count is formatted by CommonUtils.processPlayCount before display.
			rows.add(new String[] { team.pic, team.name,
					CommonUtils.processPlayCount(team.followings) });
		}
		showResult(code == 2);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
