/*
 * Lists a program's episodes for offline caching and, when the confirm menu item is chosen, queues
 * the selected episodes as download records. onCreate reads the program from the launching intent
 * and then builds EpisodeCacheFragment from its programId. The fragment calls requestValidMenu to
 * show or hide the confirm item. On confirm, episodes whose cacheInfo state is 6 are each saved
 * through AccessDownload as a waiting DownloadInfo, with a URL picked by the user's quality
 * preference. If nothing is already downloading, the first waiting record is promoted and
 * DownloadService is started.
 */
package com.torsazo.talktvgame.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinelibrary.core.DownloadService;
import com.torsazo.offlinelibrary.core.DownloadUtils;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.entity.VideoFormat;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.fragment.EpisodeCacheFragment;
import com.torsazo.talktvgame.utils.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * 节目缓存页
 *
 */
public class ProgramCacheActivity extends BaseActivity {
	/**
	 * Default used when the intent has no "bundle" extra; otherwise it is replaced by the
	 * serialized "program" entry.
	 */
	private ProgramData programData = new ProgramData();
	private EpisodeCacheFragment episodeCacheFragment;
	/**
	 * Read by onCreateOptionsMenu to set the confirm item's visibility; changed only through
	 * requestValidMenu.
	 */
	private boolean showMenu = false;
	private ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_episode);
		// Must run before initFragment, because the fragment is created from
		// programData.programId.
		getExtra();
		initFragment();
	}
	/**
	 * 获取Activity的extra
	 */
	private void getExtra(){    
		Bundle bundle=getIntent().getBundleExtra("bundle");
		if(bundle!=null){
			programData=(ProgramData) bundle.getSerializable("program");
			// These separate extras overwrite the matching fields of the deserialized object.
			programData.programId = bundle.getLong("programId");
			programData.pType = bundle.getInt("pType");
			programData.pic = bundle.getString("programPic");
			programData.name =bundle.getString("programName");
		}
	}
	/**
	 * 初始化fragment
	 */
	private void initFragment(){
		episodeCacheFragment = EpisodeCacheFragment.newInstance(programData.programId);
		// Replacing android.R.id.content makes the fragment the whole content view.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, episodeCacheFragment).commitAllowingStateLoss();
	}
	
	/**
	 * 启动下载服务
	 */
	private void startCacheService(){
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("appname", getResources().getString(R.string.app_name));
		// The service receives the app's display name and the client name from ResData.
		intent.putExtra("app_en_name", ResData.getInstance().getClient());
		startService(intent);
		
	}
	
	/**
	 * 由于缓存存在多清晰度的选择 所以按清晰度依次回退选择地址：超清 高清 普清
	 * @param episodeData
	 * @return
	 */
	public String getInitUrl(ProgramEpisode episodeData){
		// Only the first NetPlayData is used. For example, with a preference that is neither
		// normal nor high, an empty videoPathS and a non-empty videoPathH, the result is
		// videoPathH.
		String quality = PreferenceUtil.getCacheQualityString(this);
		String initUrl = null;
		String  videoPathN = null;
		String  videoPathH = null;
		String  videoPathS = null;
		ArrayList<NetPlayData> list = episodeData.netPlayDatas;
		if(list != null && list.size() > 0){
			NetPlayData  netPlayData = list.get(0);
			videoPathN = netPlayData.videoPathN;
			if(TextUtils.isEmpty(videoPathN)) 
				videoPathN = netPlayData.url + "-webparse";
			videoPathH = netPlayData.videoPathH;
			videoPathS = netPlayData.videoPathS;
			// Any stored quality string that matches neither the normal nor the high label takes
			// the super-quality branch.
			if(getString(R.string.normal_quality).equals(quality)){
				//普清
				initUrl = videoPathN;
			}else if(getString(R.string.high_quality).equals(quality)){
				//高清
				if(!TextUtils.isEmpty(videoPathH)) initUrl = videoPathH;
				else  initUrl = videoPathN;
			}else{
				//超清
				if(!TextUtils.isEmpty(videoPathS)){
					initUrl = videoPathS;
				}else if(!TextUtils.isEmpty(videoPathH)){
					initUrl = videoPathH;
				}else{
					initUrl = videoPathN;
				}
				
			}
		}
		// Null when the episode has no play data.
		return initUrl;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.program_cache, menu);
		menu.findItem(R.id.action_confirm).setVisible(showMenu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * 设置刷新选项菜单
	 * @param showMenu
	 */
	@SuppressLint("NewApi")
	public void requestValidMenu(boolean showMenu){
		this.showMenu = showMenu;
		// Invalidating makes the menu be rebuilt, so onCreateOptionsMenu applies the new showMenu
		// value.
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == R.id.action_confirm){
			// getCacheInfoData never returns null, so an empty list is the only case skipped here.
			ArrayList<ProgramEpisode> chooseData = getCacheInfoData();
			if(chooseData != null && chooseData.size() > 0){
				String url;
				AccessDownload accessDownload = AccessDownload.getInstance(this);
				// The dialog stays up while the records are saved and the queue is checked, and is
				// dismissed on the same thread.
				showDialog();
				for(ProgramEpisode jishuData : chooseData){
					DownloadInfo downloadInfo = new DownloadInfo();
					// The long programId is stored as an int and is also used in the folder name
					// below.
					downloadInfo.programId = (int)programData.programId;
					downloadInfo.subProgramId = jishuData.id;
					downloadInfo.programPic = programData.pic;
					// With program name "A" and episode name "E1", this stores "A\nE1". If the
					// names are equal, the program name is used alone; if the program name is
					// null, the app name is used.
					if(programData.name != null && !programData.name.equals((jishuData.name))){
						downloadInfo.programName = programData.name + "\n" + jishuData.name;
					}else{
						downloadInfo.programName = programData.name == null ? getResources().getString(R.string.app_name) : programData.name;
					}
					
					url = getInitUrl(jishuData);
					downloadInfo.initUrl = url;
					// 0：等待下载
					downloadInfo.state = DownloadInfoState.WAITTING;
					downloadInfo.programPic = programData.pic;
					// Folder name joins the two ids with "_", e.g. programId 12 and subProgramId 3
					// give "12_3". The file name is the same for MP4 and M3U8.
					downloadInfo.fileLocation = DownloadUtils.sdCardfileDir + File.separator+ downloadInfo.programId + "_" + downloadInfo.subProgramId + File.separator + "localgame.m3u8";
					// The type comes from the URL just chosen. Anything not detected as MP4 is
					// recorded as M3U8.
					DownloadInfo.UrlType  urlType = DownloadUtils.getUrlType(url);
					if(urlType == DownloadInfo.UrlType.TYPE_MP4){
						downloadInfo.videoFormat = VideoFormat.MP4_FORMAT;
					}else{
						downloadInfo.videoFormat = VideoFormat.M3U8_FORMAT;
					}
					accessDownload.save(downloadInfo);
				}
				// 1：下载中，没有正在下载的任务时启动第一个等待中的任务
				ArrayList<DownloadInfo>	  downloadingInfos = accessDownload.queryDownloadInfo(DownloadInfoState.DOWNLOADING);
				// Only when no record is downloading is the oldest-queried waiting record promoted
				// and the service started; otherwise the new records stay waiting.
				if(downloadingInfos == null || downloadingInfos.size() == 0){
					ArrayList<DownloadInfo>	waittingInfos = accessDownload.queryDownloadInfo(DownloadInfoState.WAITTING);
					if(waittingInfos != null && waittingInfos.size() > 0){
						DownloadInfo	info = waittingInfos.get(0);
						info.state = DownloadInfoState.DOWNLOADING;
						accessDownload.updateDownloadState(info);
					}	
					startCacheService();
				}
				dismissDialog();
				Toast.makeText(getApplicationContext(), R.string.cache_tips, Toast.LENGTH_SHORT).show();
				
			}
			// The activity closes on confirm even when nothing was selected.
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * 得到剧集缓存界面中待缓存的子节目
	 * @return
	 */
	public ArrayList<ProgramEpisode> getCacheInfoData(){
		// Stays null, and becomes an empty list, when the fragment is missing or has no episodes.
		ArrayList<ProgramEpisode> tempDatas = null;
		if(episodeCacheFragment != null){
			ArrayList<ProgramEpisode> jishuDatas =	episodeCacheFragment.getJiShuDatas();
			if(jishuDatas != null && jishuDatas.size() > 0){
				tempDatas = filterPendingData(jishuDatas);
			}
		}
		if(tempDatas == null){
			tempDatas = new ArrayList<ProgramEpisode>();
		}
		return tempDatas;
	}

	/**
	 * 过滤出缓存状态为6的剧集
	 * @param data
	 */
	private ArrayList<ProgramEpisode> filterPendingData(ArrayList<ProgramEpisode> data){
		ArrayList<ProgramEpisode> pendingDatas= new ArrayList<ProgramEpisode>();
		for(ProgramEpisode temp : data){
			// Episodes without cacheInfo are skipped.
			if(temp.cacheInfo != null && temp.cacheInfo.state == 6){
				pendingDatas.add(temp);
			}
		}
		return pendingDatas;
	}
	
	
	
	private void showDialog(){
		// Any earlier dialog is cancelled first, so at most one is held in the field.
		if(dialog != null){
			dialog.cancel();
			dialog = null;
		}
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.cache_handlering));
		dialog.setCancelable(false);
		dialog.show();
	}
		
	private void dismissDialog(){
		if(dialog != null){
			dialog.cancel();
			dialog = null;
		}
	}
		
	
}
