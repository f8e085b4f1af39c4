/*
 * Shows downloaded items in a list, opens one in a player activity, and in edit mode lets the user
 * mark items and delete them in the background. getData queries entries with the DOWNLOADED state
 * and rebuilds the adapter, and refreshData skips that reload while a delete runs or edit mode is
 * on. Selection is kept in two places: each item's pendingState flag and the
 * downloadInfosWaitDelete list, which getView and the click handlers keep in step.
 * deleteSelectedItem works on a worker thread and reports start and end through CachedHandler,
 * which shows and dismisses a progress dialog and then reloads the list.
 */
package com.torsazo.offlinecache.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.lighthttpserver.service.LocalServerService;
import com.torsazo.offlinecachelibrary.R;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinecachelibrary.entity.PlayType;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.util.ImageLoaderHelper;

import java.util.ArrayList;

public class CachedFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private AccessDownload accessDownload;
	private ImageLoaderHelper imageLoaderHelper;

	/**
	 * Set from the handled DELETE_START until DELETE_END is handled; refreshData checks it so a
	 * reload does not replace the list during a delete.
	 */
	private boolean deleting = false;
	private CachedHandler cachedHandler;
	private ProgressDialog progressDialog;

	/**
	 * Message codes sent by the delete thread; CachedHandler only compares msg.what against them.
	 */
	public static final int DELETE_START = 12;
	public static final int DELETE_END = 13;

	private ListView listView;
	private RelativeLayout tips;

	/**
	 * Activity class that onItemClick opens, resolved in onCreate from the clsName argument; it
	 * stays null if Class.forName throws ClassNotFoundException.
	 */
	private Class<?> playerCls;

	/**
	 * Stores the layout id under resId and the player class name under clsName; onCreate reads
	 * clsName back.
	 */
	public static CachedFragment newInstance(String clsName) {
		CachedFragment cachedProgram = new CachedFragment();
		Bundle arg = new Bundle();
		arg.putInt("resId", R.layout.offline_caching_content);
		arg.putString("clsName", clsName);
		cachedProgram.setArguments(arg);
		return cachedProgram;
	}

	public ArrayList<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
	/**
	 * Items marked for deletion. The same object can appear more than once, since getView appends
	 * a selected item each time its row is bound.
	 */
	private ArrayList<DownloadInfo> downloadInfosWaitDelete = new ArrayList<DownloadInfo>();
	public CachingAdapter cacheAdapter;
	/**
	 * In edit mode rows show a select icon and a tap toggles selection instead of playing.
	 */
	public boolean editState = false;

	private void initUtils() {
		imageLoaderHelper = new ImageLoaderHelper();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUtils();
		String clsName = null;
		if (getArguments() != null) {
			clsName = getArguments().getString("clsName");
		}
		try {
			playerCls = Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void initViews(View root) {
		listView = (ListView) root.findViewById(R.id.offline_listView);
		listView.setOnItemClickListener(this);
		tips = (RelativeLayout) root.findViewById(R.id.offline_no_content_tips);

		ImageView tip = (ImageView) root.findViewById(R.id.offline_cache_center_cached_tips_img);
		tip.setImageResource(R.drawable.cache_center_cached_tips);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Constructed with no Looper argument, so it posts to the looper of the thread running
		// this callback; deleteSelectedItem needs it to exist first.
		cachedHandler = new CachedHandler(this);
		refreshData();
	}

	public void refreshData() {
		if (deleting || editState) {
			return;
		}
		getData();
	}

	/**
	 * An empty or null result shows the tips view and leaves edit mode, since nothing is left to
	 * select; a new adapter is set either way.
	 */
	private void getData() {
		if (accessDownload == null) {
			accessDownload = new AccessDownload(mActivity);
		}

		downloadInfos = accessDownload.queryDownloadInfo(DownloadInfoState.DOWNLOADED);

		if (downloadInfos != null && downloadInfos.size() > 0) {
			tips.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			editState = false;
		}

		cacheAdapter = new CachingAdapter(downloadInfos);
		listView.setAdapter(cacheAdapter);
	}

	/**
	 * Clearing before addAll leaves each item in the wait list once at this point, though later
	 * binds of selected rows can append them again.
	 */
	public void selectAllItem() {
		if (downloadInfos == null || downloadInfos.size() <= 0) {
			return;
		}
		for (int i = 0; i < downloadInfos.size(); i++) {
			downloadInfos.get(i).pendingState = 1;
		}
		cacheAdapter = new CachingAdapter(downloadInfos);
		listView.setAdapter(cacheAdapter);
		downloadInfosWaitDelete.clear();
		downloadInfosWaitDelete.addAll(downloadInfos);
	}

	/**
	 * Rebinding with a new adapter redraws every visible icon as unselected.
	 */
	public void disSelectAllItem() {
		if (downloadInfos == null || downloadInfos.size() <= 0) {
			return;
		}
		for (int i = 0; i < downloadInfos.size(); i++) {
			downloadInfos.get(i).pendingState = 0;
		}
		downloadInfosWaitDelete.clear();
		cacheAdapter.notifyDataSetChanged();
		cacheAdapter = new CachingAdapter(downloadInfos);
		listView.setAdapter(cacheAdapter);
	}

	/**
	 * The DELETE_START and DELETE_END messages bracket the loop, so the dialog and the deleting
	 * flag cover the whole run. A repeated entry is passed to deleteProgramSub once per copy.
	 */
	public void deleteSelectedItem() {
		new Thread() {
			public void run() {
				cachedHandler.sendEmptyMessage(DELETE_START);
				for (int i = 0; i < downloadInfosWaitDelete.size(); i++) {
					DownloadInfo downloadInfo = downloadInfosWaitDelete.get(i);
					accessDownload.deleteProgramSub(downloadInfo, true);
				}
				cachedHandler.sendEmptyMessage(DELETE_END);
			};
		}.start();
	}

	/**
	 * Drops every pending entry of this episode, including repeats of it.
	 */
	public void removeFromSlected(int programId, int subProgramId) {
		for (int i = 0; i < downloadInfosWaitDelete.size(); i++) {
			DownloadInfo downloadInfo = downloadInfosWaitDelete.get(i);
			if (downloadInfo.programId == programId && downloadInfo.subProgramId == subProgramId) {
				downloadInfosWaitDelete.remove(i);
				// stay on this index, the next entry has moved into it
				i--;
			}
		}
	}

	/**
	 * Messages from the delete thread arrive here and call back into the fragment on the handler's
	 * thread, where its views and dialog can be touched.
	 */
	private static final class CachedHandler extends Handler {

		private CachedFragment fragment;

		public CachedHandler(CachedFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_START:
				fragment.showDeleteDialog();
				break;
			case DELETE_END:
				fragment.dismissDeleteDialog();
				break;
			}
		}
	};

	private void showDeleteDialog() {
		deleting = true;
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setTitle("删除缓存");
		progressDialog.setMessage("请稍后");
		progressDialog.show();
	}

	private void dismissDeleteDialog() {
		// deleting is cleared before the reload so later refreshData calls run again; reloading
		// before dismiss means the dialog closes over the updated list.
		deleting = false;
		getData();
		progressDialog.dismiss();
	}

	/**
	 * Goes through refreshData, so a completed download is not shown while a delete runs or edit
	 * mode is on.
	 */
	public void onComplete(DownloadInfo info) {
		refreshData();
	}

	/**
	 * Keeps the reference it is given, so the adapter and the fragment share one list until
	 * getData replaces the fragment's field.
	 */
	public class CachingAdapter extends BaseAdapter {
		private ArrayList<DownloadInfo> downloadInfos;

		public CachingAdapter(ArrayList<DownloadInfo> downloadInfos) {
			this.downloadInfos = downloadInfos;
		}

		@Override
		public int getCount() {
			return downloadInfos != null ? downloadInfos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return downloadInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, as rows carry no other key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Rows are inflated once and their child views cached in a ViewHolder tag; a recycled
			// view reuses that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				LayoutInflater inflater = LayoutInflater.from(mActivity);
				convertView = inflater.inflate(R.layout.cache_center_cached_grid_item, null);

				viewHolder.selectPic = (ImageView) convertView.findViewById(R.id.cache_center_caching_select_status_img);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.textView);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final DownloadInfo info = downloadInfos.get(position);

			String programName = info.programName;
			if (!TextUtils.isEmpty(programName)) {

				try {
					SpannableString msp = new SpannableString(programName);
					// Enlarges the text before the last line break to 17 dp, so for "Show\nEp 3"
					// the span covers "Show", 0 to 4. With no newline lastIndexOf returns -1,
					// setSpan throws, and the catch shows the plain name.
					msp.setSpan(new AbsoluteSizeSpan(17, true), 0, programName.lastIndexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.nameView.setText(msp);
				} catch (Exception e) {
					viewHolder.nameView.setText(programName);
				}

			}

			// complete relative or extension-less picture paths
			String picUrl = info.programPic;
			if (!TextUtils.isEmpty(picUrl)) {
				if (!info.programPic.startsWith("http")) {
					picUrl = "http://media.example//resource" + picUrl;
				}
				// A path such as /p/123 first gains the base prefix and then, lacking a .png or
				// .jpg ending, the m.jpg suffix, ending in /p/123m.jpg.
				if (!picUrl.endsWith(".png") && !picUrl.endsWith(".jpg")) {
					picUrl = picUrl + "m.jpg";
				}

				imageLoaderHelper.loadImage(viewHolder.imageView, picUrl, R.drawable.pd_pic_default);
			}

			final ViewHolder holder = viewHolder;

			// Set on every bind, replacing the listener left from the view's previous item, so a
			// tap acts on the item now shown.
			viewHolder.selectPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (info.pendingState) {
					case 1:
						holder.selectPic.setImageResource(R.drawable.cache_center_cached_subitem_list_unselect);
						info.pendingState = 0;
						// A deselect drops every copy of the item from the wait list, while a
						// select appends one.
						removeFromSlected(info.programId, info.subProgramId);
						break;
					case 0:
						holder.selectPic.setImageResource(R.drawable.cache_center_cached_subitem_list_select);
						info.pendingState = 1;
						downloadInfosWaitDelete.add(info);
						break;
					}
				}
			});

			// Binding also syncs the wait list with pendingState, so rebuilding the adapter after
			// onItemClick or selectAllItem brings the list up to date.
			if (editState) {
				viewHolder.selectPic.setVisibility(View.VISIBLE);
				if (info.pendingState == 1) {
					viewHolder.selectPic.setImageResource(R.drawable.cache_center_cached_subitem_list_select);
					downloadInfosWaitDelete.add(info);
				} else {
					viewHolder.selectPic.setImageResource(R.drawable.cache_center_cached_subitem_list_unselect);
					// Removal goes by episode, so every pending entry of it is dropped, not only
					// this object.
					removeFromSlected(info.programId, info.subProgramId);
				}
			} else {
				viewHolder.selectPic.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView nameView;
		public ImageView imageView;
		public ImageView selectPic;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode only pendingState is flipped here; the rebuilt adapter's getView then adds
		// the item to or removes it from the wait list.
		DownloadInfo info = downloadInfos.get(position);
		if (!editState) {
			if (info != null) {
				// The local server service is started before the player activity is opened.
				startLocalServerService();
				openPlayerActivity(info, playerCls);
			}
		} else {
			if (downloadInfos.get(position).pendingState == 1) {
				downloadInfos.get(position).pendingState = 0;
			} else {
				downloadInfos.get(position).pendingState = 1;
			}
			cacheAdapter = new CachingAdapter(downloadInfos);
			listView.setAdapter(cacheAdapter);
		}

	}

	private void startLocalServerService() {
		Intent startLocalServerService = new Intent(mActivity, LocalServerService.class);
		Bundle bundle = new Bundle();
		// Command 1 goes in a Bundle sent as the bundle extra; startService starts the service, or
		// delivers the intent to it if it is already running.
		bundle.putInt("command", 1);
		startLocalServerService.putExtra("bundle", bundle);
		mActivity.startService(startLocalServerService);
	}

	/**
	 * Sends the picture, file location, ids and name in one Bundle under bundle with playType
	 * CACHED; the name goes under both title and programName, and programId is sent as a long.
	 */
	private void openPlayerActivity(DownloadInfo downloadInfo, Class<?> cls) {
		Intent intent = new Intent(mActivity, cls);
		Bundle bundle = new Bundle();
		bundle.putString("photo", downloadInfo.programPic);
		bundle.putString("videoPathN", downloadInfo.fileLocation);
		bundle.putInt("psId", downloadInfo.subProgramId);
		bundle.putString("title", downloadInfo.programName);
		bundle.putLong("programId", downloadInfo.programId);
		bundle.putString("programName", downloadInfo.programName);
		bundle.putInt("playType", PlayType.CACHED);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}

	/**
	 * Only flips the mode and redraws the rows so the select icons show or hide; pendingState
	 * flags and the wait list stay as they are.
	 */
	public void setState() {
		editState = !editState;
		if (cacheAdapter != null)
			cacheAdapter.notifyDataSetChanged();
	}

	public boolean getEditState() {
		return editState;
	}

}
