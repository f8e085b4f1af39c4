package com.torsazo.talktvgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.offlinelibrary.core.DownloadUtils;
import com.torsazo.offlinelibrary.util.CommonUtils;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.MenuAdapter;
import com.torsazo.talktvgame.fragment.EquipShopFragment;
import com.torsazo.talktvgame.fragment.PlayHistoryFragment;
import com.torsazo.talktvgame.fragment.RecommendFragment;
import com.torsazo.talktvgame.fragment.ShakeListFragment;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：左侧菜单，右侧内容
 */
public class MainActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private List<LeftMenuItem> menuItems = new ArrayList<LeftMenuItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 缓存目录：各界面添加的缓存任务都存在其下
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(this);
		setContentView(R.layout.activity_main);
		menuItems.add(new LeftMenuItem(getString(R.string.menu_video), 0, false));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_home), R.drawable.menu_home, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_history), R.drawable.menu_history, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_cache), R.drawable.menu_cache, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_match), 0, false));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_enroll),
				R.drawable.menu_enroll, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_message),
				R.drawable.menu_message, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_activity), 0, false));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_shake),
				R.drawable.menu_shake, true));
		menuItems.add(new LeftMenuItem(getString(R.string.menu_equip),
				R.drawable.menu_equip, true));
		ListView menu = (ListView) findViewById(R.id.left_menu);
		menu.setAdapter(new MenuAdapter(this, menuItems));
		menu.setOnItemClickListener(this);
		if (savedInstanceState == null) {
			showFragment(RecommendFragment.newInstance());
		}
	}

	/** 菜单项以图标区分 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (menuItems.get(position).getRes()) {
		case R.drawable.menu_home:
			showFragment(RecommendFragment.newInstance());
			break;
		case R.drawable.menu_history:
			showFragment(PlayHistoryFragment.newInstance());
			break;
		case R.drawable.menu_cache:
			startActivity(new Intent(this, OfflineCacheActivity.class));
			break;
		case R.drawable.menu_shake:
			showFragment(ShakeListFragment.newInstance());
			break;
		case R.drawable.menu_equip:
			showFragment(EquipShopFragment.newInstance());
			break;
		case R.drawable.menu_enroll:
			startActivity(new Intent(this, EnrollMainActivity.class));
			break;
		case R.drawable.menu_message:
			startActivity(new Intent(this, MessageActivity.class));
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		getSupportFragmentManager().executePendingTransactions();
		supportInvalidateOptionsMenu();
	}

	/** 动作栏有“搜索”；播放历史显示时还有“编辑” */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayHistoryFragment) {
			getSupportMenuInflater().inflate(R.menu.play_history, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			startActivity(new Intent(this, SearchActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.history_edit) {
			((PlayHistoryFragment) getSupportFragmentManager().findFragmentById(
					R.id.content_frame)).changeEditState();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
