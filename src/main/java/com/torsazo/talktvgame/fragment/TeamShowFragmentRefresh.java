/*
 * Shows a list of teams and players for a match, with a search box, pull to refresh and paging by
 * load-more. Each load goes through getData, which starts a TeamStyleListTask unless one is
 * already running. The task fills either info or more, and onNetEnd then calls updateUI. updateUI
 * merges the data, builds or refreshes the adapter, and shows the error or empty overlay. The
 * field styleTask is shared by these methods and acts as the busy flag.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.SearchResultAdapter;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.task.TeamStyleListTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.torsazo.talktvgame.widget.StickyHeadersRefreshListView;

/**
 * 球队风采
 */
public class TeamShowFragmentRefresh extends BaseNetConnectionFragment implements View.OnClickListener,
		StickyHeadersRefreshListView.OnRefreshListener
{

	// 搜索关键字
	private String key = "";
	// 比赛 id
	int matchId = 1;
	// 展示类型：0 为默认，1 为搜索结果
	int type = 0;
	// 错误提示
	private TextView errText;
	// 加载布局
	private RelativeLayout loadingLayout;
	// 进度条
	private LinearLayout progressBar;
	// 球队、球员数据
	SearchInfo info;
	// 加载更多的一页，在 onNetEnd 中加入 info
	SearchInfo more;
	/**
	 * Non-null while a request runs, so getData starts nothing else until onNetEnd sets it back to
	 * null; onDestroy cancels it.
	 */
	private TeamStyleListTask styleTask;
	// 搜索输入框与搜索图标
	private EditText mEdit;
	private ImageView mSearch;
	// 球队风采列表
	private StickyHeadersRefreshListView mList;
	private SearchResultAdapter adapter;
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();
	/**
	 * Sent to the task as the offset. A fresh load resets it to 0, and a load-more sets it to the
	 * adapter's row count.
	 */
	int count = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_team_show, container, false);
		initViews(view);
		getData(false);
		return view;
	}

	/**
	 * Starts at most one request at a time. A call made while a task is running is dropped, not
	 * queued.
	 */
	private void getData(boolean isLoadingMore)
	{
		if (styleTask == null)
		{
			if (!isLoadingMore)
			{
				info = new SearchInfo();
				count = 0;
			} else
			{
				if (adapter != null)
				{
					// This replaces the increment from onLoadingMore. The increment only stands
					// when no adapter exists yet.
					count = adapter.getCount();
				}
			}
			// A page loaded for more rows goes into a fresh object: the rows shown may change on
			// the UI thread only.
			more = new SearchInfo();
			styleTask = new TeamStyleListTask(this, "teamStyleList", isLoadingMore);
			styleTask.execute1(mActivity, isLoadingMore ? more : info, matchId, key, count);
		}
	}

	/**
	 * 搜索，列出相关的球队、球员
	 */
	public void search()
	{
		// Search sets type to 1, and type stays 1 for later refreshes because nothing sets it back
		// to 0. An empty trimmed text still sends a new request.
		key = mEdit.getText().toString().trim();
		type = 1;
		getData(false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.enroll_search_img:
			search();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadingMore)
	{

	}

	@Override
	public void onCancel(String method, boolean isLoadingMore)
	{

	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadingMore)
	{
		// Codes 0, 1, 3 and 4 show the error overlay and end a load-more; only 2 fills the list.
		// Any other code changes nothing on screen.
		switch (code)
		{
		case 0:
		case 1:
		case 3:
		case 4:
			loadingLayout.setVisibility(View.VISIBLE);
			errText.setText(R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			mList.onLoadMoreOver();
			break;
		case 2:
			loadingLayout.setVisibility(View.GONE);
			updateUI(isLoadingMore);
			break;
		default:
			break;
		}
		// Cleared for every code, known or not, so the next getData can start a task.
		styleTask = null;
	}

	/**
	 * On a load-more, the rows in more are appended to info. Otherwise info already holds the
	 * fresh page and gets a new adapter.
	 */
	private void updateUI(boolean isLoadingMore)
	{
		if (isLoadingMore)
		{
			info.playerList.addAll(more.playerList);
			info.teamList.addAll(more.teamList);
			// Turns load-more off once the merged team count equals the offset that was sent. For
			// example, with count 10 and no new teams, the size stays 10 and paging stops.
			if (count == info.teamList.size())
			{
				mList.setCanLoadMore(false);
			}
			if (adapter == null)
			{
				adapter = new SearchResultAdapter(getActivity(), type, info);
				mList.setAdapter(adapter);
			} else
			{
				adapter.notifyDataSetChanged();
				mList.onLoadMoreOver();
			}

		} else
		{
			adapter = new SearchResultAdapter(getActivity(), type, info);
			mList.setAdapter(adapter);
		}
		// The empty check runs after the adapter is set, so an empty result shows "暂无数据" over an
		// empty list.
		if (info.playerList.size() <= 0 && info.teamList.size() <= 0)
		{
			loadingLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			errText.setText("暂无数据");
			errText.setVisibility(View.VISIBLE);

		}
	}

	@Override
	protected void initViews(View view)
	{
		mEdit = (EditText) view.findViewById(R.id.enroll_search_edit);
		mSearch = (ImageView) view.findViewById(R.id.enroll_search_img);
		mSearch.setOnClickListener(this);
		mList = (StickyHeadersRefreshListView) view.findViewById(R.id.enroll_team_show_list);
		mList.setOnRefreshListener(this);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.errLayout);
		errText = (TextView) view.findViewById(R.id.err_text);
		progressBar = (LinearLayout) view.findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
		imageLoader.loadImage(loadingImg, null, ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Searches on the keyboard's search action or on an Enter key event. It returns
				// true only then, so other actions keep their default handling.
				boolean handler = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					search();
					handler = true;
				}
				return handler;
			}
		});
	}

	@Override
	public void onRefresh()
	{
		getData(false);
		// Load-more is turned back on even when getData dropped the refresh because a task was
		// still running.
		mList.setCanLoadMore(true);
	}

	@Override
	public void onLoadingMore()
	{
		// getData overwrites this value whenever an adapter exists.
		count++;
		getData(true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (styleTask != null)
		{
			// Called with true, so the running request may be interrupted.
			styleTask.cancel(true);
		}
	}
}
