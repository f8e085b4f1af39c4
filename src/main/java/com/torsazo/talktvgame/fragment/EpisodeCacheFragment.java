/*
 * Lists the episodes of one program so the user can mark them for caching and pick the cache
 * quality. newInstance stores the layout id and program id in the arguments, and onCreate builds a
 * ProgramData from that id. Once the activity exists, a delayed handler message starts a
 * GetVideoListTask that fills programData. onNetEnd switches between the loading, error and list
 * states. On success it fills the list from the first entry of programData.videoData and calls
 * requestValidMenu on the host, which must be a ProgramCacheActivity. Tapping an episode flips its
 * CacheInfo state. The chosen quality is kept in preferences and read back both for the label and
 * for source-availability toasts.
 */
package com.torsazo.talktvgame.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.ProgramCacheActivity;
import com.torsazo.talktvgame.adapter.EpisodeCacheAdapter;
import com.torsazo.talktvgame.entity.CacheInfo;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.entity.ProgramVideoData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.task.GetVideoListTask;
import com.torsazo.talktvgame.utils.DialogUtil;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.torsazo.talktvgame.utils.PreferenceUtil;

import java.util.ArrayList;

public class EpisodeCacheFragment extends BaseFragment implements
		NetConnectionListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView errText;
	private LinearLayout progressLayout;
	private TextView qualityTextView;
	private ListView episodeListView;
	private String currentQuality;
	private GetVideoListTask getVideoListTask;
	private ProgramData programData;
	EpisodeCacheAdapter episodeAdapter;

	/**
	 * Only message 1 is handled. Both the first load and the retry tap post it with an 80 ms
	 * delay, so the request runs on a later pass of the main looper rather than inside the current
	 * callback.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getVideoList();
				// needLoadData belongs to the base class; clearing it keeps a later
				// onActivityCreated from queuing another load.
				needLoadData = false;
				break;

			default:
				break;
			}
		}

	};

	public static EpisodeCacheFragment newInstance(long programId) {
		EpisodeCacheFragment fragment = new EpisodeCacheFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("resId", R.layout.cache_movie_fragment);
		bundle.putLong("programId", programId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long id = getArguments().getLong("programId");

		// programData is created only once per instance, so the same object serves as the task's
		// output each time the view is rebuilt.
		if (programData == null) {
			programData = new ProgramData();
			programData.programId = id;
		}
	}

	@Override
	protected void initViews(View view) {

		episodeListView = (ListView) view.findViewById(R.id.list_episode);
		errText = (TextView) view.findViewById(R.id.err_text);
		episodeListView.setOnItemClickListener(this);

		errText = (TextView) view.findViewById(R.id.err_text);
		errText.setOnClickListener(this);
		progressLayout = (LinearLayout) view
				.findViewById(R.id.progressBarLayout);
		ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();
		ImageView loadingImg = (ImageView) view.findViewById(R.id.loading_img);

		imageLoaderHelper.loadImage(
				loadingImg,
				null,
				ResData.getInstance().getResourceId(getActivity(),
						"progress_loading", 2));

		// The progress layout starts hidden; showLoadingLayout reveals it when the request begins.
		progressLayout.setVisibility(View.GONE);
		qualityTextView = (TextView) view.findViewById(R.id.quality_txt);
		// This local shadows the currentQuality field. The field is set only by the quality
		// dialog.
		String currentQuality = PreferenceUtil.getCacheQualityString(mActivity);
		qualityTextView.setText(currentQuality);
		qualityTextView.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (needLoadData) {
			handler.sendEmptyMessageDelayed(1, 80);
		}

	}

	private void showChoseQualityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final String normalQuality = getString(R.string.normal_quality);
		final String highQuality = getString(R.string.high_quality);
		final String superQuality = getString(R.string.super_quality);
		currentQuality = PreferenceUtil.getCacheQualityString(mActivity);
		int position = 0;
		String[] items = { normalQuality, highQuality, superQuality };

		// Any stored value equal to neither the normal nor the high label preselects super at
		// position 2.
		if (currentQuality.equals(normalQuality)) {
			position = 0;
		} else if (currentQuality.equals(highQuality)) {
			position = 1;
		} else {
			position = 2;
		}

		builder.setSingleChoiceItems(items, position,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A selection only updates the field and nothing is saved until OK, so
						// Cancel leaves the stored quality unchanged. The field is reread from
						// preferences each time the dialog opens.
						if (which == 0) {
							currentQuality = getString(R.string.normal_quality);
						} else if (which == 1) {
							currentQuality = getString(R.string.high_quality);
						} else {
							currentQuality = getString(R.string.super_quality);
						}
					}

				});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label string itself is saved. This is why the preselection above and makeTip
				// compare against the same localized strings.
				PreferenceUtil
						.saveCacheQualityString(mActivity, currentQuality);
				qualityTextView.setText(currentQuality);
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.err_text:
			handler.sendEmptyMessageDelayed(1, 80);
			break;
		case R.id.quality_txt:
			showChoseQualityDialog();
			break;
		default:
			break;
		}
	}

	private void getVideoList() {
		// Stops overlapping requests; onNetEnd resets the field once this method's result arrives.
		if (getVideoListTask == null) {
			getVideoListTask = new GetVideoListTask(this,
					"programVideoList", false);
			getVideoListTask.execute1(mActivity, programData,
					programData.programId, 0L, 0, 0);
		}
	}

	@Override
	public void onNetBegin(String method, boolean isLoadMore) {
		if ("programVideoList".equals(method)) {
			showLoadingLayout();
		}
	}

	@Override
	public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
		if ("programVideoList".equals(method)) {
			// Code 3 shows a toast and then the same error layout as 0, 1 and 4. Any code other
			// than these and 2 leaves the screen unchanged but still frees the task.
			switch (code) {
			case 3:
				DialogUtil.alertToast(mActivity, "亲,网络异常");
				// falls through to show the error layout as well
			case 0:
			case 1:
			case 4:
				showErrorLayout();
				break;
			case 2:
				hideErrorLayout();
				// On success the list is built first, and then the host's menu is enabled.
				updateJiShuLayout();
				((ProgramCacheActivity) mActivity).requestValidMenu(true);
				break;
			}
			getVideoListTask = null;
		}
	}

	private void hideErrorLayout() {
		progressLayout.setVisibility(View.GONE);
		errText.setVisibility(View.GONE);
	}

	private void showErrorLayout() {

		progressLayout.setVisibility(View.GONE);
		errText.setVisibility(View.VISIBLE);
		// The error text doubles as the retry button: tapping err_text posts the load message
		// again.
		errText.setText("加载失败，点此重试");
	}

	private void showLoadingLayout() {
		progressLayout.setVisibility(View.VISIBLE);
		errText.setVisibility(View.GONE);
	}

	private void updateJiShuLayout() {
		ArrayList<ProgramEpisode> jiShuDatas = new ArrayList<ProgramEpisode>();
		// Only the first video data entry is used. If it has no episodes, the list keeps whatever
		// adapter it already had.
		ProgramVideoData curTypeData = programData.videoData.get(0);
		if (curTypeData.jishus != null && curTypeData.jishus.size() > 0) {
			jiShuDatas = curTypeData.jishus;
			episodeAdapter = new EpisodeCacheAdapter(mActivity, jiShuDatas);
			episodeListView.setAdapter(episodeAdapter);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes straight into the episode list that backs the adapter.
		ArrayList<ProgramEpisode> jiShuDatas = new ArrayList<ProgramEpisode>();
		ProgramVideoData curTypeData = programData.videoData.get(0);
		if (curTypeData.jishus != null) {
			jiShuDatas = curTypeData.jishus;
			episodeAdapter.notifyDataSetChanged();
			ProgramEpisode jiShuData = jiShuDatas.get(position);
			CacheInfo info = jiShuData.cacheInfo;
			// toggles the episode between states 5 and 6
			if (info.state == 5) {
				info.state = 6;
				episodeAdapter.notifyDataSetChanged();
				// The source tip is checked only when moving into state 6, not when moving back.
				// Any other state leaves the item unchanged.
				makeTip(jiShuData);
			} else if (info.state == 6) {
				info.state = 5;
				episodeAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Compares the saved quality with the paths of the first play source and shows a toast when
	 * the chosen path is missing. For example, with quality super, an empty S path and a set H
	 * path gives no_super_source; if H is also empty but N is set, it gives no_super_source1; if
	 * all three are empty, no toast shows. Normal quality never shows a toast.
	 */
	private void makeTip(ProgramEpisode jiShuData) {
		ArrayList<NetPlayData> netPlayDatas = jiShuData.netPlayDatas;
		if (netPlayDatas != null) {
			String currentQuality = PreferenceUtil
					.getCacheQualityString(getActivity());
			NetPlayData netPlayData = netPlayDatas.get(0);
			String videoPathN = netPlayData.videoPathN;
			String videoPathH = netPlayData.videoPathH;
			String videoPathS = netPlayData.videoPathS;

			if (currentQuality.equals(getString(R.string.high_quality))) {
				if (TextUtils.isEmpty(videoPathH)) {
					autoChoiceTip(getString(R.string.no_hight_source));
				}
			} else if (currentQuality.equals(getString(R.string.super_quality))) {
				if (TextUtils.isEmpty(videoPathS)) {
					if (!TextUtils.isEmpty(videoPathH)) {
						autoChoiceTip(getString(R.string.no_super_source));
					} else if (!TextUtils.isEmpty(videoPathN)) {
						autoChoiceTip(getString(R.string.no_super_source1));
					}
				}
			}
		}
	}

	private void autoChoiceTip(String tip) {
		Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the episode list of the first video data entry. It returns a new empty list when
	 * programData, its videoData or that entry is null. jishus is returned as is, so the result
	 * can be null.
	 */
	public ArrayList<ProgramEpisode> getJiShuDatas() {
		return (programData != null && programData.videoData != null && programData.videoData
				.get(0) != null) ? programData.videoData.get(0).jishus
				: new ArrayList<ProgramEpisode>();

	}

	@Override
	public void onCancel(String method, boolean isLoadMore) {
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a request that is still in flight when the fragment is destroyed.
		if (getVideoListTask != null) {
			getVideoListTask.cancel(true);
		}
	}
}
