/*
 * Shows the stored play history as a list and lets the user open, play or delete entries.
 * initViews loads the rows from AccessProgram into historyPrograms, and the adapter reverses that
 * same list object in place, so a position means the same row to the fragment and to the adapter.
 * changeEditState switches between two modes: a browse mode, where a tap opens the program page or
 * starts playback, and a delete mode. In delete mode, taps toggle each row's isChecked flag, and
 * the bottom buttons check or uncheck all rows or delete the checked ones from the store and the
 * list. onResume reloads the rows from the store when their count has changed.
 */
package com.torsazo.talktvgame.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.lighthttpserver.service.LocalServerService;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.talktv.videoplayer.dao.AccessProgram;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.ProgramActivity;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

public class PlayHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView listView;
	private PlayHistoryAdapter adapter;
	/**
	 * Rows in display order, and the same object the adapter holds, so any change here shows after
	 * notifyDataSetChanged.
	 */
	private ArrayList<NetPlayData> historyPrograms;
	AccessProgram accessProgram;
	private Button btnAll,btnDel;
	public ImageLoaderHelper imageLoader;

	private TextView nohistoryView;
	private NetPlayData currentHistoryProgram;
	/**
	 * Read by onItemClick to choose between toggling and opening, and by getView to swap the play
	 * button for the check mark.
	 */
	private boolean inDeleteState = false;

	private View bottomLayout;

	/**
	 * Passes this screen's layout under the "resId" argument key.
	 */
	public static PlayHistoryFragment newInstance() {
		PlayHistoryFragment fragment = new PlayHistoryFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("resId", R.layout.playhistory_content);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoaderHelper();
	}
	
	@Override
	protected void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.listView);
		nohistoryView = (TextView) view.findViewById(R.id.nohistorytext);
		bottomLayout = view.findViewById(R.id.bottom_layout);
		
		accessProgram = new AccessProgram(mActivity);
		// findAll may return null; the empty-state check below and the adapter's getCount both
		// allow for that.
		historyPrograms = accessProgram.findAll();
		btnAll = (Button) view.findViewById(R.id.viewPager_bottom_menu_all);
		btnDel = (Button) view.findViewById(R.id.viewPager_bottom_menu_delete);
		// The empty-state text is made visible here and in deleteProgram; onResume shows or hides
		// it with the reloaded rows.
		if (historyPrograms == null || historyPrograms.size() == 0) {
			nohistoryView.setVisibility(View.VISIBLE);
		}
		// The adapter constructor reverses historyPrograms itself, so the fragment's indexes
		// follow the displayed order.
		adapter = new PlayHistoryAdapter(mActivity, historyPrograms);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnAll.setOnClickListener(this);
		btnDel.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (inDeleteState) {
			historyPrograms.get(position).isChecked = !historyPrograms.get(position).isChecked;
			
			// Recomputes whether every row is checked, so the select-all button's selected state
			// and label match what onClick reads from isSelected on its next press.
			boolean all = true;
			for (int i = 0; i < historyPrograms.size(); i++) {
				NetPlayData program = historyPrograms.get(i);
				if (!program.isChecked) {
					all = false;
				}
			}
			btnAll.setSelected(all);
			if(all){
				btnAll.setText(R.string.cancel_all1);
			}else{
				btnAll.setText(R.string.selected_all);
			}
			adapter.notifyDataSetChanged();

		} else {
			MobclickAgent.onEvent(mActivity,"lsjiemudianji");

			NetPlayData program = historyPrograms.get(position);
			// A row without a name is played directly; a named row opens its program page with the
			// id and name.
			if(TextUtils.isEmpty(program.name)){
				onPlayBtnClick(position);
			}else{
				Bundle bundle = new Bundle();
				// program.id is a string here; Long.valueOf throws NumberFormatException unless it
				// holds a decimal number.
				long programId = Long.valueOf(program.id);
				bundle.putLong("programId", programId);
				bundle.putString("programName", program.name);
				openProgramDetailActivity(bundle);	
			}
		}

	}
	/**
	 * 打开节目详情页面
	 * 
	 * @param bundle
	 *            节目id和节目名称
	 */
	private void openProgramDetailActivity(Bundle bundle) {

		// The id and name travel inside a nested Bundle stored as the "bundle" extra.
		Intent intent = new Intent(mActivity,ProgramActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}
	/**
	 * 点击播放按钮
	 * 
	 * @param mPosition
	 *            历史列表中的下标索引
	 */
	private void onPlayBtnClick(int mPosition) {

		MobclickAgent.onEvent(mActivity,"lsbofang");

		currentHistoryProgram = historyPrograms.get(mPosition);
		// Integer.valueOf parses the same string id, so here it must also fit in an int.
		int programId = Integer.valueOf(currentHistoryProgram.id);

		// A null or empty path becomes "", so the trim and startsWith below never see null.
		String videoPath = TextUtils.isEmpty(currentHistoryProgram.videoPath)? "":currentHistoryProgram.videoPath;
		// Stays 2 unless a finished download is found below, which switches it to 3 along with the
		// local file path.
		int mediaType = 2;
		
			// Looks up a cache record by program and sub-program id; a null result leaves the path
			// and media type as they are.
			DownloadInfo temp = new DownloadInfo();
			temp.programId = programId;
			temp.subProgramId = currentHistoryProgram.subid;
			temp = AccessDownload.getInstance(getActivity()).queryCacheProgram(temp);
			if (temp != null) {

				// 已缓存完成的节目播放本地文件
				if (!TextUtils.isEmpty(temp.fileLocation) && temp.state == DownloadInfoState.DOWNLOADED) {
					videoPath = temp.fileLocation;
					mediaType = 3;
					// 本地文件由本地服务器提供，不启动的话播放不了
					Intent server = new Intent(mActivity, LocalServerService.class);
					Bundle command = new Bundle();
					command.putInt("command", 1);
					server.putExtra("bundle", command);
					mActivity.startService(server);
				} else {
					// An unfinished cache record keeps the stored path only when it begins with
					// "http:" after trimming; any other value is replaced by "".
					if(!videoPath.trim().startsWith("http:")){
						videoPath = "";
					}
				}
			}

		
		Intent intent = CommonUtils.getPlayerIntent(getActivity(),currentHistoryProgram.url, videoPath, "","",mediaType, programId,currentHistoryProgram.subid,currentHistoryProgram.name,currentHistoryProgram.intro,currentHistoryProgram.pic);
		startActivity(intent);
	}

	/**
	 * 改变视图状态，进入编辑模式或者退出编辑模式
	 */
	public void changeEditState() {
		// Only the view state changes; isChecked flags are left alone, so rows checked before
		// leaving delete mode are still checked on return.
		inDeleteState = !inDeleteState;

		bottomLayout.setVisibility(inDeleteState ? View.VISIBLE : View.GONE);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Deletes from the store first, then from the list; the list step relies on the adapter set in
	 * initViews before any click listener exists.
	 */
	private void deleteProgram(int position) {
		accessProgram.delete(historyPrograms.get(position));
		if (adapter != null) {
			historyPrograms.remove(position);
			adapter.notifyDataSetChanged();
			if (historyPrograms.size() == 0) {
				nohistoryView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.viewPager_bottom_menu_all:
			// The button being selected means every row is checked: selected clears all flags,
			// unselected sets them all, and then the state flips.
			if(v.isSelected()){
				((Button)v).setText(R.string.selected_all);
				for (int i = 0; i < historyPrograms.size(); i++) {
					final NetPlayData program = historyPrograms.get(i);
					program.isChecked = false;
				}
			}else{
				((Button)v).setText(R.string.cancel_all1);
				for (int i = 0; i < historyPrograms.size(); i++) {
					final NetPlayData program = historyPrograms.get(i);
					program.isChecked = true;
				}
			}
			v.setSelected(!v.isSelected());
			adapter.notifyDataSetChanged();
			break;
		case R.id.viewPager_bottom_menu_delete:
			boolean has = false;
			// Deleting row i shifts the next row into slot i, so the index steps back before the
			// loop increments it; e.g. with rows at 0 and 1 checked, row 0 is removed, i becomes
			// -1 then 0, and the former row 1 is deleted next.
			for (int i = 0; i < historyPrograms.size(); i++) {
				final NetPlayData program = historyPrograms.get(i);
				if (program.isChecked) {
					// 删除
					has = true;
					deleteProgram(i);
					
					if(i>0){
						i--;
					}else{
						i=-1;
					}
				}
			}
			// Nothing was checked, so a hint is shown instead.
			if(!has){
				Toast.makeText(getActivity(), R.string.history_delete_hint, Toast.LENGTH_SHORT).show();
			}
			
			break;

		default:
			break;
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is null until initViews has run; after that, the store is read again on each
		// resume.
		if(adapter!=null){
			ArrayList<NetPlayData> temp = accessProgram.findAll();
			if(temp==null || historyPrograms==null){
				return;
			}
			// The list is replaced only when the row count differs, e.g. 4 shown and 5 stored; a
			// change that keeps the count is not picked up here.
			if(temp.size()!=historyPrograms.size()){
				historyPrograms.clear();
				historyPrograms.addAll(temp);
				
				// Reversed the same way the adapter constructor does for the first load, so both
				// loads show the same order.
				Collections.reverse(historyPrograms);
				
				nohistoryView.setVisibility(historyPrograms.size() == 0 ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds the fragment's own list and reads the fragment's inDeleteState and imageLoader, and a
	 * row's play button calls onPlayBtnClick, so it works only as part of this fragment.
	 */
	private class PlayHistoryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<NetPlayData> list;

		public PlayHistoryAdapter(Context context, ArrayList<NetPlayData> list) {
			super();
			this.context = context;
			this.list = list;
			
			// Reverses the caller's list object, not a copy, which reorders historyPrograms too.
			Collections.reverse(this.list);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// A fresh row is inflated and its views cached in a ViewHolder; a recycled row gets
			// its holder back from the tag.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.playhistory_list_item, null);
				viewHolder.programPic = (ImageView) convertView.findViewById(R.id.imageView);
				viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.name);
				viewHolder.introTxt = (TextView) convertView.findViewById(R.id.intro);
				viewHolder.playbtn = (ImageView) convertView.findViewById(R.id.play);

				viewHolder.programStatus = (ImageView) convertView.findViewById(R.id.check_state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final NetPlayData temp = list.get(position);

			String name = temp.name;
            // A nameless row hides the title and picture; onItemClick plays such rows instead of
            // opening a page.
            if (!TextUtils.isEmpty(name)) {
            	viewHolder.nameTxt.setText(name);
            	viewHolder.nameTxt.setVisibility(View.VISIBLE);
            	viewHolder.programPic.setVisibility(View.VISIBLE);
            	if(TextUtils.isEmpty(temp.pic)){
            		// With no picture URL, null is passed so that only the default image resource
            		// applies.
            		imageLoader.loadImage(viewHolder.programPic, null, ResData.getInstance().getResourceId(getActivity(), "default_pd", 2));	
            	}else{
            		imageLoader.loadImage(viewHolder.programPic, temp.pic, ResData.getInstance().getResourceId(getActivity(), "default_pd", 2));
            	}   
            } else {
            	viewHolder.nameTxt.setText(" ");
            	viewHolder.nameTxt.setVisibility(View.GONE);
            	viewHolder.programPic.setVisibility(View.GONE);
            }
            String intro = temp.intro;
            if(!TextUtils.isEmpty(intro)){
            	viewHolder.introTxt.setText(intro);
            }else{
            	viewHolder.introTxt.setText("");
            }
			// A new listener is set on each bind, so a recycled row plays the position it now
			// shows.
			viewHolder.playbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPlayBtnClick(position);
				}
			});
			
			//如果当前正在删除状态，则播放按钮不显示
			viewHolder.playbtn.setVisibility(inDeleteState?View.GONE:View.VISIBLE);
			
			// The check mark reflects the row's flag but is visible only in delete mode.
			viewHolder.programStatus.setSelected(temp.isChecked);
			viewHolder.programStatus.setVisibility(inDeleteState?View.VISIBLE:View.GONE);

			return convertView;
		}
	}

	/**
	 * Holds one row's views so getView skips the findViewById calls on recycled rows.
	 */
	public static class ViewHolder {
		public ImageView programPic;
		public TextView introTxt;
		public TextView nameTxt;

		public ImageView playbtn;

		public ImageView programStatus;
	}
}
