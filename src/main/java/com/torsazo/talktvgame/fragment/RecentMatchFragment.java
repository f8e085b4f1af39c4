/*
 * Searches recent match results by a keyword and shows them in a pull-to-refresh list that loads
 * more rows page by page. getData starts a RecentMatchResultTask that fills a new result object,
 * more, using the query key and a row offset, and recentTask lets only one request run at a time.
 * The task reports back through onNetEnd, which clears recentTask and, for code 2, has updateUI
 * replace or extend the shown rows; codes 0, 1, 3 and 4 show the error text instead. Pulling down
 * starts a new search, pulling up loads the next page, and tapping a row opens that match's
 * videos.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.MatchVideosActivity;
import com.torsazo.talktvgame.adapter.MatchRecentRecordAdapter;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.RecentMatchResult;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.task.RecentMatchResultTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class RecentMatchFragment extends BaseNetConnectionFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	EditText mEdit;
	ImageView searchImg;
	PullToRefreshListView resultList;
	View header;
	TextView nameText;
	private RelativeLayout loadingLayout;
	private TextView errText;
	private LinearLayout progressBar;

	private MatchRecentRecordAdapter adapter;

	/**
	 * The query sent with every page; it is empty for the first load from onCreateView.
	 */
	String key = "";
	/**
	 * Row offset of the page being requested; updateUI also compares it with the row count to see
	 * whether a page added anything.
	 */
	int first = 0;
	/**
	 * The rows shown. Each page loads into {@code more}; on the UI thread in onNetEnd a refresh
	 * replaces the rows with it, and a page loaded for more rows is added to them.
	 */
	RecentMatchResult recentResult = new RecentMatchResult();
	RecentMatchResult more;

	/**
	 * Non-null while a request runs, so getData starts nothing new; onNetEnd sets it back to null.
	 */
	RecentMatchResultTask recentTask;
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recent_match, container, false);
		initViews(view);
		// The first load runs with the empty key at offset 0.
		getData(false);
		return view;
	}

	private void getData(boolean isLoadMore) {

		if (recentTask == null) {
			if (!isLoadMore) {
				// A refresh starts over from offset 0, with pulling up on again for the new rows.
				// The rows shown stay until updateUI replaces them and builds a new adapter.
				first = 0;
				resultList.setMode(PullToRefreshBase.Mode.BOTH);
			} else {
				if (adapter != null) {
					// The next page starts after the rows already shown; e.g. 20 rows gives first
					// = 20.
					first = adapter.getCount();
				}
			}
			// Each request fills a new object, so the rows shown are untouched until updateUI.
			more = new RecentMatchResult();
			recentTask = new RecentMatchResultTask(this, "recentMatchResult",isLoadMore);
			recentTask.execute1(getActivity(), more, key, first);
		}

	}

	@Override
	protected void initViews(View view) {
		mEdit = (EditText) view.findViewById(R.id.enroll_search_edit);
		searchImg = (ImageView) view.findViewById(R.id.enroll_search_img);
		searchImg.setOnClickListener(this);

		header = view.findViewById(R.id.recent_header);
		nameText = (TextView) view.findViewById(R.id.header_match_name);

		resultList = (PullToRefreshListView) view.findViewById(R.id.recent_list);
		resultList.setOnRefreshListener(this);
		resultList.setMode(PullToRefreshBase.Mode.BOTH);
		
		loadingLayout = (RelativeLayout) view.findViewById(R.id.errLayout);
		errText = (TextView) view.findViewById(R.id.err_text);
		progressBar = (LinearLayout) view.findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);
		imageLoader.loadImage(loadingImg, null, ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
		
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Rows with id -1 are skipped. The id is then used as the index into the adapter's
				// rows, so the adapter must report each row's position as its id.
				if(id>=0){
					MatchInfo match = (MatchInfo) adapter.getItem((int)id);
					if(match.hasVideos){
						Intent intent = new Intent(getActivity(), MatchVideosActivity.class);
						intent.putExtra("id", match.id);
						startActivity(intent);
					}else{
						Toast.makeText(mActivity, "暂无视频", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});

		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Either the keyboard's search action or an Enter key event starts a new search;
				// other actions get the default handling.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					search(false);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onNetBegin(String method,boolean isLoadMore) {
	}

	@Override
	public void onCancel(String method,boolean isLoadMore) {

	}

	@Override
	public void onNetEnd(int code, String msg, String method,boolean isLoadMore) {
		
		// Runs for every code, so the pull indicator always stops.
		resultList.onRefreshComplete();
		
		switch (code) {
		case 0:
		case 1:
		case 3:
		case 4:
			loadingLayout.setVisibility(View.VISIBLE);
			errText.setText(R.string.loading_err_text);
			errText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			break;
		case 2:
			loadingLayout.setVisibility(View.GONE);
			updateUI(isLoadMore);
			break;
		default:
			break;
		}
		// Cleared for every code so that the next request can start.
		recentTask = null;
	}

	private void updateUI(boolean isLoadMore) {
		if (isLoadMore) {
			// Appending keeps the same list object the existing adapter holds, so
			// notifyDataSetChanged is enough.
			recentResult.list.addAll(more.list);
		} else {
			recentResult = more;
		}
		if (recentResult.list.size() > 0) {
			nameText.setText(recentResult.matchName);
			header.setVisibility(View.VISIBLE);
			if (isLoadMore) { // 上拉加载更多

				// first was the row count before this page, so an unchanged count means the page
				// was empty, e.g. 20 before and 20 after; pulling up then stays off until a
				// refresh sets BOTH again.
				if (first == recentResult.list.size()) { // 下面已经无数据

					resultList.setMode(PullToRefreshBase.Mode.PULL_FROM_START); // 此模式下上拉无效
				}

				// The adapter is still null here if no earlier load had shown any rows, so one is
				// built over the list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} else {
					adapter = new MatchRecentRecordAdapter(getActivity(), recentResult.list);
					resultList.setAdapter(adapter);
				}

			} else {
				// A refresh needs a new adapter because recentResult now refers to a different
				// list object.
				adapter = new MatchRecentRecordAdapter(getActivity(), recentResult.list);
				resultList.setAdapter(adapter);
			}

		} else {
			// No rows: the header is hidden and a no-data message takes the list's place.
			header.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			errText.setText("暂无数据");
			errText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.enroll_search_img:
			search(false);
			break;
		default:
			break;
		}
	}

	public void search(boolean isLoadMore) {
		// The key is read for a new search only, so a page loaded for more rows keeps the query.
		if (!isLoadMore) {
			key = mEdit.getText().toString().trim();
		}
		getData( isLoadMore);
		// The keyboard is hidden for new searches and page loads alike.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		search(false);
		
		// Set again here because getData sets BOTH only when no request is already running.
		resultList.setMode(PullToRefreshBase.Mode.BOTH);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		
		search(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(recentTask!=null){
			// Stops a request still running when the fragment is destroyed.
			recentTask.cancel(true);
		}
	}
}
