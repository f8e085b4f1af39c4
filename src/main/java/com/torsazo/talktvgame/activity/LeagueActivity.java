package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.League;
import com.torsazo.talktvgame.fragment.TeamListFragment;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.LeagueListTask;

import java.util.ArrayList;

/**
 * 联赛列表；点击可参与的联赛显示它的战队（TeamListFragment），此时菜单可进入资讯专区
 */
public class LeagueActivity extends HomeListActivity implements
		NetConnectionListener, FragmentManager.OnBackStackChangedListener {

	private ArrayList<League> leagues = new ArrayList<League>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.league);
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void load() {
		leagues.clear();
		new LeagueListTask(this, "leagueList", false).execute1(this, leagues, 1, 0, 20);
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		showLoading();
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		rows.clear();
		for (League league : leagues) {
			rows.add(new String[] { league.pic, league.name, league.intro });
		}
		showResult(code == 2);
	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		League league = leagues.get(position);
		if (league.canJoin) {
			setTitle(league.name);
			listView.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_frame, TeamListFragment.newInstance(league.id), "teams")
					.addToBackStack(null).commit();
		}
	}

	/** 返回联赛列表 */
	@Override
	public void onBackStackChanged() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setTitle(R.string.league);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.news_zone, 0, R.string.news_zone).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TeamListFragment teams = (TeamListFragment) getSupportFragmentManager()
				.findFragmentByTag("teams");
		if (item.getItemId() == R.id.news_zone && teams != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("zoneId", teams.getZoneId());
			bundle.putString("title", getTitle().toString());
			startActivity(new Intent(this, NewsZoneActivity.class).putExtra("bundle", bundle));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
