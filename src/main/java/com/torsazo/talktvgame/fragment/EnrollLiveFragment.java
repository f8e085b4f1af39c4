/*
 * Loads live match data once the view is inflated and shows it in a sticky-header list, or shows
 * an error or empty message in the loading layout. onCreateView wires the views through initViews
 * and then starts a MatchLiveTask that fills a fresh MatchLiveData. The task reports back through
 * onNetEnd, which on code 2 hands the filled data to updateUI. The liveTask field also marks a
 * request in flight: it is set when the request starts, onNetEnd clears it, and onDestroy cancels
 * it if it is still set.
 */
package com.torsazo.talktvgame.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.adapter.LiveAdapter;
import com.torsazo.talktvgame.entity.MatchLiveData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.task.MatchLiveTask;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class EnrollLiveFragment extends BaseNetConnectionFragment {

	private RelativeLayout loadingLayout;
	private TextView errText;
	private LinearLayout progressBar;
	MatchLiveTask liveTask;
	private ImageLoaderHelper imageLoader = new ImageLoaderHelper();
	int matchId;
	MatchLiveData data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_enroll_live, container,
				false);
		// Views are looked up before the request starts, so the result callback can reach
		// loadingLayout, errText and progressBar.
		initViews(view);
		getData();

		return view;
	}

	private void getData() {
		// Skips the call while a request is pending. Each new request gets a new MatchLiveData, so
		// the task fills an empty object.
		if (liveTask == null) {
			data = new MatchLiveData();
			liveTask = new MatchLiveTask(this, "matchLive");
			liveTask.execute1(mActivity, data, matchId);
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
		// 2 is success, the others listed are failures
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
			updateUI();
			break;

		default:
			break;
		}

		// Cleared after every result, success or failure, so a later getData call can start a new
		// request.
		liveTask = null;
	}

	private void updateUI() {
		// The empty message shows only when both liveList and preLiveList are empty; one non-empty
		// list is enough to build the adapter.
		if (data.liveList.size() <= 0&&data.preLiveList.size()<=0) {
			loadingLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			errText.setText("暂无数据");
			errText.setVisibility(View.VISIBLE);
		} else {
			listView.setAdapter(new LiveAdapter(getActivity(),data));
		}
	}

	private StickyListHeadersListView listView;


	@Override
	protected void initViews(View view) {
		listView = (StickyListHeadersListView) view
				.findViewById(R.id.enroll_live_stickList);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.errLayout);
		errText = (TextView) view.findViewById(R.id.err_text);
		progressBar = (LinearLayout) view.findViewById(R.id.progressBarLayout);
		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);

		// The loading spinner image is a resource looked up by name at runtime, not a fixed R id.
		imageLoader.loadImage(
				loadingImg,
				null,
				ResData.getInstance().getResourceId(getActivity(),
						"progress_loading", 2));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (liveTask != null) {
			liveTask.cancel(true);
		}
	}

}
