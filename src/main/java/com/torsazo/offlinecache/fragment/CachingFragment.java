/*
 * Shows unfinished downloads as a list. Tapping a row pauses, resumes or switches the running
 * download, and in edit mode the user can pick rows and delete them. getData queries each
 * unfinished state in a fixed order and binds the result to a new CachingAdapter, while
 * refreshData skips that reload during a delete or in edit mode. The adapter and onItemClick share
 * currentPosition and downloadInfosWaitDelete: drawing rows records the downloading row and syncs
 * the selection, and clicks read and change both. deleteSelectedItem deletes on a worker thread
 * and posts DELETE_START and DELETE_END to CachingHandler, which shows the dialog and then reloads
 * on the main thread.
 */
package com.torsazo.offlinecache.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.offlinecachelibrary.R;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.core.DownloadService;

import java.util.ArrayList;

public class CachingFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Message codes the delete worker sends to CachingHandler; they bracket the delete loop, so
	 * the dialog appears before it and the reload follows it.
	 */
	public static final int DELETE_START = 12;
	public static final int DELETE_END = 13;
	
	private ListView listView;
	private ImageView noCacheTips;
	private RelativeLayout tips;
	/**
	 * Set from the handling of DELETE_START until DELETE_END is handled; refreshData does not
	 * reload while it is true.
	 */
	private boolean deleting = false;
	/**
	 * Rows shown by the adapter; each new CachingAdapter wraps this same list object, so clearing
	 * or filling it changes the adapter's data.
	 */
	public ArrayList<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
	/**
	 * Entries picked for deletion, filled by the select buttons, selectAllItem and edit-mode row
	 * drawing, and read by the delete worker thread.
	 */
	private ArrayList<DownloadInfo> downloadInfosWaitDelete = new ArrayList<DownloadInfo>();
	private CachingAdapter cacheAdapter;
	private AccessDownload accessDownload;
	/**
	 * Index into downloadInfos of the row treated as running, or -1 when none has been drawn.
	 */
	private int currentPosition;
	/**
	 * When true, rows show selection marks instead of status icons and taps toggle selection;
	 * setState flips it and an empty load clears it.
	 */
	public boolean editState = false;
	private ProgressDialog progressDialog;
	private CachingHandler cachingHandler;
	
	/**
	 * Passes the layout id through the arguments bundle under the key resId rather than a
	 * constructor, so it is kept in the arguments the framework retains.
	 */
	public static CachingFragment newInstance() {
		CachingFragment caching = new CachingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("resId", R.layout.offline_caching_content);
		caching.setArguments(bundle);
		return caching;
	}
	
	/**
	 * Runs on the main thread from CachingHandler; setting deleting keeps download callbacks from
	 * rebuilding the list while entries are removed.
	 */
	private void showDeleteDialog(){
		deleting = true;
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setTitle("删除缓存");
		progressDialog.setMessage("请稍后");
		progressDialog.show();
	}
	/**
	 * Calls getData directly rather than refreshData, so the list reloads after a delete even when
	 * edit mode is still on.
	 */
	private void dismissDeleteDialog(){
		deleting = false;
		getData();
		progressDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews(View parentView) {
		listView = (ListView) parentView.findViewById(R.id.offline_listView);
		listView.setOnItemClickListener(this);
		tips = (RelativeLayout) parentView.findViewById(R.id.offline_no_content_tips);
		noCacheTips = (ImageView) parentView.findViewById(R.id.offline_cache_center_cached_tips_img);
		noCacheTips.setImageResource(R.drawable.cache_center_caching_tips);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created on the main thread, so its messages are handled where the dialog and list views
		// may be touched.
		cachingHandler = new CachingHandler(this);
		refreshData();
	}
	
	/**
	 * Entry point for outside reloads, including the three download callbacks; while deleting or
	 * editing it does nothing, so pending selections and the dialog are left alone.
	 */
	public void refreshData(){
		if(!deleting && !editState){
			getData();	
		}
	}
	
	/**
	 * Rebuilds downloadInfos in a fixed state order: downloading, waiting, paused, download error,
	 * parse error. For example, two paused entries and one waiting entry give the order waiting,
	 * paused, paused.
	 */
	private void getData(){
		downloadInfos.clear();
		// No row is current until a downloading row of the new list is drawn.
		currentPosition = -1;
		// Created lazily on the first load and reused by later loads and by the delete thread.
		if(accessDownload == null){
			accessDownload = new AccessDownload(mActivity);
		}
		
		//查询缓存中的数据
		ArrayList<DownloadInfo> downloadingInfo = accessDownload.queryDownloadInfo(DownloadInfoState.DOWNLOADING);
		downloadInfos.addAll(downloadingInfo);
		ArrayList<DownloadInfo> waittingDownloadInfo = accessDownload.queryDownloadInfo(DownloadInfoState.WAITTING);
		downloadInfos.addAll(waittingDownloadInfo);
		ArrayList<DownloadInfo> stoppingDownloadInfo = accessDownload.queryDownloadInfo(DownloadInfoState.PAUSE);
		downloadInfos.addAll(stoppingDownloadInfo);
		ArrayList<DownloadInfo> errorDownloadInfo = accessDownload.queryDownloadInfo(DownloadInfoState.ERROR);
		downloadInfos.addAll(errorDownloadInfo);
		ArrayList<DownloadInfo> parseErrorDownloadInfo = accessDownload.queryDownloadInfo(DownloadInfoState.PARSE_ERROR);
		downloadInfos.addAll(parseErrorDownloadInfo);
		
		// An empty result shows the tips and also leaves edit mode, so the next refreshData call
		// is not blocked by editState.
		if(downloadInfos != null && downloadInfos.size() > 0){
			tips.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// A new adapter is built on every non-empty load; currentPosition is set again as its
			// rows are drawn.
			cacheAdapter = new CachingAdapter(downloadInfos);
			listView.setAdapter(cacheAdapter);
		}else{
			tips.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			editState = false;
		}
	}
	
	/**
	 * Marks every row selected and makes the delete list hold every row; does nothing on an empty
	 * list and needs an earlier non-empty load so cacheAdapter exists.
	 */
	public void selectAllItem(){
		if(downloadInfos != null && downloadInfos.size() > 0){
			for(int i = 0;i<downloadInfos.size();i++){
				downloadInfos.get(i).pendingState = 1;
			}
			// Clearing first keeps rows that were already picked from being added twice.
			downloadInfosWaitDelete.clear();
			downloadInfosWaitDelete.addAll(downloadInfos);
			cacheAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Unmarks every row and empties the delete list, with the same empty-list and adapter
	 * preconditions as selectAllItem.
	 */
	public void disSelectAllItem(){
		if(downloadInfos != null && downloadInfos.size() > 0){
			for(int i = 0;i<downloadInfos.size();i++){
				downloadInfos.get(i).pendingState = 0;
			}
			downloadInfosWaitDelete.clear();
			cacheAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps the deletions off the main thread; entries still in the downloading state are skipped
	 * and so reappear after the reload.
	 */
	public void deleteSelectedItem(){
		new Thread(){
			public void run() {
				// Posted before the loop, so the dialog shows first; the list is reloaded only
				// when DELETE_END is handled.
				cachingHandler.sendEmptyMessage(DELETE_START);
				for(int i = 0;i < downloadInfosWaitDelete.size();i++){
					DownloadInfo downloadInfo = downloadInfosWaitDelete.get(i);
					if(downloadInfo.state != DownloadInfoState.DOWNLOADING){
						accessDownload.deleteProgramSub(downloadInfo, true);	
					}
				}
				cachingHandler.sendEmptyMessage(DELETE_END);
			}
		}.start();
	}
	
	/**
	 * Matches on programId and subProgramId, not object identity. For example, with entries A, A,
	 * B where A matches: i=2 keeps B, then i=1 and i=0 remove both A entries.
	 */
	public void removeFromSlected(int programId, int subProgramId){
		// 倒序遍历，删除时不会跳过相邻的重复项
		for(int i = downloadInfosWaitDelete.size() - 1;i >= 0;i--){
			DownloadInfo info = downloadInfosWaitDelete.get(i);
			if(info.programId == programId && info.subProgramId == subProgramId){
				downloadInfosWaitDelete.remove(i);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes downloadInfos directly, which matches the adapter because both use the
		// same list.
		DownloadInfo downloadInfo = downloadInfos.get(position);
		//如果处于编辑状态，点击一次变化一次状态
		if(editState){
			if(downloadInfo.pendingState == 0){
				downloadInfo.pendingState = 1;
			}else{
				downloadInfo.pendingState = 0;
			}
			cacheAdapter.notifyDataSetChanged();
		}else{
			//如果处于非编辑状态，点击切换下载状态
			Bundle bundle = new Bundle();
			AccessDownload accessDownload = new AccessDownload(mActivity);
			// action starts at 3 and becomes 4 only when the current row is paused;
			// DownloadService receives it in the bundle under the key action.
			int action = 3;
			//如果点击的条目是当前正在下载的项目
			if(currentPosition == position){
				//如果是正在下载状态，变成停止，并更新数据库
				if(downloadInfo.state == DownloadInfoState.DOWNLOADING){
					downloadInfo.state = DownloadInfoState.PAUSE;
					action = 4;
				}else{
					//如果是非下载状态，变成下载状态，并更新数据库
					downloadInfo.state = DownloadInfoState.DOWNLOADING;
				}
				accessDownload.updateDownloadInfo(downloadInfo);
			}else{
				//获取之前的那个设置为等待，更新数据库
				// Switching rows puts the former current row, if any, back to 0 before the clicked
				// row becomes 1, so the former row does not stay marked as downloading.
				if(currentPosition >= 0){
					// Example: with row 0 downloading and currentPosition 0, a tap on row 2 sets
					// row 0 to waiting and row 2 to downloading, sets currentPosition to 2, and
					// sends action 3.
					DownloadInfo formerDownloadInfo = downloadInfos.get(currentPosition);
					formerDownloadInfo.state = DownloadInfoState.WAITTING;
					accessDownload.updateDownloadInfo(formerDownloadInfo);
				}
				//之后把这个设置为上次停的进度开始下载，更新数据库
				downloadInfo.state = DownloadInfoState.DOWNLOADING;
				accessDownload.updateDownloadInfo(downloadInfo);
				currentPosition = position;
			}
			// Each tap outside edit mode starts DownloadService with the chosen action.
			Intent intent = new Intent(mActivity, DownloadService.class);
			bundle.putInt("action", action);
			intent.putExtra("bundle", bundle);
			mActivity.startService(intent);
			// The redraw sets currentPosition again from the rows now in the downloading state.
			cacheAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * 类名：CachingAdapter  	 <br>
	 * 描述：缓存适配器             	 <br>
	 */
	private class CachingAdapter extends BaseAdapter {
		
		/**
		 * The same list object as the fragment's downloadInfos, held by reference.
		 */
		private ArrayList<DownloadInfo> downloadInfos;
		
		public CachingAdapter(ArrayList<DownloadInfo> downloadInfos){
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
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder ;
			// Views are recycled, and the holder caches the child views so findViewById runs only
			// when a row is inflated.
			if(convertView == null){
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(mActivity);
				convertView = inflater.inflate(R.layout.offline_caching_item, null);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.progressView = (TextView) convertView.findViewById(R.id.progress_txt);
				viewHolder.leftView = (ImageView) convertView.findViewById(R.id.cache_center_caching_select_status_img1);
				viewHolder.rightView = (ImageView) convertView.findViewById(R.id.cache_center_caching_download_status_img1);
				viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// info and holder are final so the click listeners below can capture them for this
			// row.
			final DownloadInfo info = downloadInfos.get(position);
			final ViewHolder holder = viewHolder;
			String name = info.programName;
			
			//节目名称
			if(!TextUtils.isEmpty(name)){
				viewHolder.nameView.setText(name);
			}
			
			//进度
			int progress = info.progress;
			// Progress is shown as an integer percentage, for example 45 gives 45%; the error
			// branches below replace this text.
			String stringProgress = String.valueOf(progress);
			if(!TextUtils.isEmpty(stringProgress)){
				viewHolder.progressView.setText(stringProgress + "%");
			}
			viewHolder.progressBar.setProgress(progress);
			
			//右侧下载状态
			//下载中
			if(info.state == DownloadInfoState.DOWNLOADING){
				// Drawing a downloading row is what records currentPosition. onItemClick compares
				// clicks against it, so it holds the index of the last row drawn with state 1, and
				// stays -1 after each reload until such a row is drawn.
				currentPosition = position;
				viewHolder.rightView.setImageResource(R.drawable.cache_status_begin);
			}else if(info.state == DownloadInfoState.WAITTING){
				//等待中
				viewHolder.rightView.setImageResource(R.drawable.cache_status_wait);
			}else if(info.state == DownloadInfoState.PAUSE){
				//停止中
				viewHolder.rightView.setImageResource(R.drawable.cache_status_stop);	
			}else if(info.state == DownloadInfoState.ERROR){
				viewHolder.rightView.setImageResource(R.drawable.cache_status_error);
				viewHolder.progressView.setText("下载失败");
			}else if(info.state == DownloadInfoState.PARSE_ERROR){
				//解析失败
				viewHolder.rightView.setImageResource(R.drawable.cache_status_error);
				viewHolder.progressView.setText("解析失败");
			}
			
			//编辑状态下的监听
			if(!editState){
				// A fresh listener is set on every draw, so a recycled view acts on the row it now
				// shows. A toggle from 0 to 1 adds the entry to the delete list, 1 to 0 removes
				// every entry with the same ids, and other values are ignored.
				viewHolder.leftView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (info.pendingState) {
						case 0:
							holder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_select);
							info.pendingState = 1;
							downloadInfosWaitDelete.add(info);
							break;
						case 1:
							holder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_unselect);
							info.pendingState = 0;
							removeFromSlected(info.programId, info.subProgramId);
							break;

						default:
							break;
						}
					}
				});
			}else{
				viewHolder.leftView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (info.pendingState) {
						case 0:
							holder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_select);
							info.pendingState = 1;
							downloadInfosWaitDelete.add(info);
							break;
						case 1:
							holder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_unselect);
							info.pendingState = 0;
							removeFromSlected(info.programId, info.subProgramId);
							break;

						default:
							break;
						}
					}
				});
			}
			
			//是否编辑状态的判断
			if(editState){
				viewHolder.leftView.setVisibility(View.VISIBLE);
				viewHolder.rightView.setVisibility(View.GONE);
				//刷新删除状态
				if(info.pendingState == 1){
					viewHolder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_select);	
					// Every redraw of a selected row in edit mode appends it again, so the
					// selection list can hold one entry several times. removeFromSlected drops
					// every entry of that episode.
					downloadInfosWaitDelete.add(info);
				}else{
					viewHolder.leftView.setImageResource(R.drawable.cache_center_cached_subitem_list_unselect);
					// Because onItemClick only flips pendingState, this redraw is what removes a
					// deselected row from the delete list after notifyDataSetChanged.
					removeFromSlected(info.programId, info.subProgramId);
				}
			}else{
				viewHolder.leftView.setVisibility(View.GONE);
				viewHolder.rightView.setVisibility(View.VISIBLE);	
			}
			return convertView;
		}
	}
	
	/**
	 * A static class holding the fragment in a field; it maps the two delete codes to the dialog
	 * methods on the looper where it was created and ignores any other code.
	 */
	private static final class CachingHandler extends Handler{
		private CachingFragment fragment;
		public CachingHandler(CachingFragment fragment){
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
			default:
				break;
			}
		}
	}
	
	/**
	 * Flips edit mode and redraws, so rows switch between status icons and selection marks.
	 * Leaving edit mode does not reload, so the list catches up only on a later refreshData.
	 */
	public void setState(){
		editState = !editState;
		if(cacheAdapter != null){
			cacheAdapter.notifyDataSetChanged();
		}
	}
	
	public boolean getEditState(){
		return this.editState;
	}
	
	/**
	 * 类名：ViewHolder  	 <br>
	 * 描述：ViewHolder             	 <br>
	 */
	static class ViewHolder{
		public TextView nameView;
		public ImageView leftView;
		public ImageView rightView;
		public TextView progressView;
		public ProgressBar progressBar;
	}
	
	/**
	 * Download callbacks that ignore their argument and reload the whole list through refreshData,
	 * so they have no effect during a delete or in edit mode.
	 */
	public void onComplete(DownloadInfo downloadInfo) {
		refreshData();
	}
	
	public void onError(DownloadInfo downloadInfo) {
		refreshData();
	}
	
	public void onRefresh(DownloadInfo downloadInfo) {
		refreshData();
	}
}
