/*
 * Drives MP4 downloads by packing numbered commands into a Bundle and handing them directly to the
 * DownloadMP4Server singleton. The single instance, built on the first getInstance call, registers
 * a content observer on Downloads.CONTENT_URI and a broadcast receiver for four actions.
 * setDownloadInfo pushes the current DownloadInfo into both, so their progress and state updates
 * land on the same object. downloadMp4File then loads or saves the item's segment records on a
 * worker thread before calling DownloadUtils.downloadMp4Data.
 */
package com.torsazo.offlinelibrary.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mozillaonline.downloadprovider.DownloadMP4Server;
import com.mozillaonline.providers.downloads.Downloads;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.util.ArrayList;

public class DownloadMP4Manager {
	
	public static final String TAG="DownloadMP4Manager";
	
	public static final String extra_loadinfo="loadinfo";
	public static String ACTION_DOWNLOAD_MP4_ERROR = "com.torsazo.offlinelibrary.core.ErrorDownloadIdReceiver";
	public static String ACTION_DOWNLOAD_MP4_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
	public static String ACTION_DOWNLOAD_MP4_PAUSE = "com.torsazo.offlinelibrary.core.PauseOrCancelDownloadMp4Receiver";
	public static String ACTION_DOWNLOAD_MP4_UPDATA_DOWNLOADID = "com.torsazo.offlinelibrary.core.updateDownloadIdReceiver";
	
	
	/**
	 * Created once under the class lock; the context given on that first call is the one kept, and
	 * contexts passed later are ignored.
	 */
	private static DownloadMP4Manager instance=null;
	public Context context;
	public DownloadMp4Receiver receiver;
	DownloadMp4Observer downloadObserver;
	DownloadMp4Observer downloadMp4Notification;
	/**
	 * Shared by reference with receiver and downloadObserver through setDownloadInfo, so all three
	 * read and change the same state, progress and downloadId.
	 */
	public DownloadInfo currentDownloadInfo;
	/**
	 * Set true once command 1 has been sent; pauseById, deleteById and pauseAllDownloadingTask
	 * check it and send command 1 first when it is still false.
	 */
	public boolean start=false;
	private ArrayList<Long> downloadingIdArray=new ArrayList<Long>();
	
	
	private DownloadMP4Manager(Context context){
		this.context=context;
		init();
	}
	
	public static DownloadMP4Manager getInstance(Context context) { 
		synchronized (DownloadMP4Manager.class) { 
			if (instance == null) { 
				instance = new DownloadMP4Manager(context); 
			} 
		}
		return instance; 
	} 
	
	
	/**干净的命令流
	 * 启动服务,新建下载任务,暂停,删除任务
	 */
	
	
	
	
	
	
	/**启动MP4服务
	 * 
	 */
	public void startDownloadMP4ServerService(){
		Log.d(TAG, "DownloadMP4Manager-->>startDownloadMP4ServerService");
		Bundle bundle=new Bundle();
		bundle.putInt("command", 1);
		// The server handles the Bundle inside this call, so start becomes true only after that
		// call returns normally.
		sendCommand(bundle);
		start=true;
	}
	
	/**停止MP4服务
	 * 
	 */
	public void stopDownloadMP4ServerService(){
		Log.d(TAG, "DownloadMP4Manager-->>stopDownloadMP4ServerService");
		Bundle bundle=new Bundle();
		bundle.putInt("command", 2);
		sendCommand(bundle);
	}
	
	/**新建下载任务
	 * 
	 */
	public void startNewDownloadTask(String fileDir,String httpUrl){
		Log.d(TAG, "startNewDownloadTask-->>");
		Bundle bundle=new Bundle();
		bundle.putInt("command", 3);
		bundle.putString("fileDir", fileDir);
		bundle.putString("httpUrl", httpUrl);
		sendCommand(bundle);
	}
	
	
	/**暂停下载任务
	 * 
	 */
	public void pauseById(long downloadId){
		// Makes sure command 1 has reached the server before command 4 is sent.
		if(!start){
			startDownloadMP4ServerService();
		}
		// Marks the shared info as state 3 before sending, so the observer's next onChange cancels
		// the progress notification instead of reading bytes.
		if(currentDownloadInfo!=null && downloadId==currentDownloadInfo.downloadId){
			currentDownloadInfo.state=3;
		}
		Log.d(TAG, "pauseDownloadMp4ServerService-->>downloadId:"+downloadId);
		Bundle bundle=new Bundle();
		bundle.putInt("command", 4);
		bundle.putLong("downloadId", downloadId);
		sendCommand(bundle);
	}
	
	/**恢复下载任务
	 * 
	 */
	public void resumeById(long downloadId){
		Log.d(TAG, "resumeDownloadMp4ServerService-->>downloadId:"+downloadId);
		// State 1 takes the item out of state 3, so the observer goes back to reading bytes for
		// this id on each change.
		if(currentDownloadInfo!=null && downloadId==currentDownloadInfo.downloadId){
			currentDownloadInfo.state=1;
		}
		Bundle bundle=new Bundle();
		bundle.putInt("command", 5);
		bundle.putLong("downloadId", downloadId);
		sendCommand(bundle);
	}
	
	
	/**通过DownloadInfo来设置参数
	 * 
	 */
	public void setDownloadInfo(DownloadInfo downloadInfo){
		// A null argument is ignored, leaving the previous info and its links to the receiver and
		// observer in place.
		if(downloadInfo!=null){
			currentDownloadInfo=downloadInfo;
			if(receiver!=null){
				receiver.setParams(currentDownloadInfo);
			}
			if(downloadObserver!=null){
				// Also gives the observer its context, which stays null until this call.
				downloadObserver.setParams(currentDownloadInfo, context);
			}
		}
	}
	
	
	public void sendCommand(Bundle  bundle){
		Intent intent=new Intent();
		intent.putExtra("bundle", bundle);
		// Calls the server object's onStartCommand on the caller's own thread, with the Bundle
		// stored under the key "bundle".
		DownloadMP4Server.getInstance(context).onStartCommand(intent);
	}
	
	
	
	
	public void downloadMp4File(DownloadInfo downloadInfo){
		// Shares the new info with the receiver and observer before the worker thread reads
		// currentDownloadInfo.
		setDownloadInfo(downloadInfo);
		// Any earlier worker is interrupted and dropped before a new one starts; run does not
		// itself test the interrupt flag.
		if(downloadMp4Thread!=null){
			downloadMp4Thread.interrupt();
			downloadMp4Thread=null;
		}
		downloadMp4Thread=new DownloadMp4FileThread();
		downloadMp4Thread.start();
	}
	
	
	/**删除对应downloadId的下载任务
	 * 
	 */
	public void deleteById(long downloadId){
	   // Ensures command 1 is sent before command 7.
	   if(!start){
		   startDownloadMP4ServerService();
	   }
	   Log.d(TAG, "deleteDownloadMp4ServerService-->>downloadId:"+downloadId);
	   Bundle bundle=new Bundle();						
	   bundle.putInt("command", 7);
	   bundle.putLong("downloadId", downloadId);
	   sendCommand(bundle);
	}
	
	
	/**暂停所有正在下载的任务
	 * 
	 */
	private void pauseAllDownloadingTask(){
		if(!start){
			startDownloadMP4ServerService();
		}
		try{
			if(downloadingIdArray.size()>1){
				downloadingIdArray.clear();
			}
			// Replaces the list with the server's ids of tasks now downloading, and each one is
			// then sent command 4, the same command pauseById sends.
			downloadingIdArray=DownloadMP4Server.getInstance(context).getDownloadingTask();
			if(downloadingIdArray.size()>0){
				Log.e(TAG, "pauseAllDownloadingTask-->>downloadingsize:"+downloadingIdArray.size());
				for(int i=0;i<downloadingIdArray.size();i++){
					long downloadingId=downloadingIdArray.get(i).longValue();
					Log.e(TAG, "pauseAllDownloadingTask-->>downloadId"+downloadingId);
					Bundle bundle=new Bundle();
					bundle.putInt("command", 4);
					bundle.putLong("downloadId", downloadingId);
					sendCommand(bundle);
				}
				downloadingIdArray.clear();
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	private void init(){
		// With a null Handler, onChange is delivered on a binder thread rather than a looper; the
		// true flag below also reports changes to URIs under Downloads.CONTENT_URI.
		downloadObserver=new DownloadMp4Observer(null);
		context.getContentResolver().registerContentObserver(Downloads.CONTENT_URI,
				true,
				downloadObserver);
		receiver = new DownloadMp4Receiver();
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(ACTION_DOWNLOAD_MP4_COMPLETE);
		filter.addAction(ACTION_DOWNLOAD_MP4_UPDATA_DOWNLOADID);                      
		filter.addAction(ACTION_DOWNLOAD_MP4_PAUSE);
		filter.addAction(ACTION_DOWNLOAD_MP4_ERROR);
		// From API 33, registering a receiver needs an export flag; RECEIVER_NOT_EXPORTED accepts
		// only this app's broadcasts and system ones.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	
	
	/**mp4视频下载线程
	 * 
	 */
	private DownloadMp4FileThread downloadMp4Thread;
	private class DownloadMp4FileThread extends Thread {

		@Override
		public void run() {
			// Reuses this item's stored segment rows when they exist, otherwise saves new ones,
			// before the data download begins; both read currentDownloadInfo as it is when run
			// executes.
			if (AccessDownload.getInstance(context).isExistedSegs(
					currentDownloadInfo)) {
				AccessDownload.getInstance(context).querySegsInfo(
						currentDownloadInfo);
			} else {
				AccessDownload.getInstance(context).saveSegs(
						currentDownloadInfo);
			}
			DownloadUtils.downloadMp4Data(context, currentDownloadInfo);
		}

	}

	/**获取单打包信息currentDownloadInfo
	 * 
	 */
	public DownloadInfo getEntity() {
		return currentDownloadInfo;
	}

	
	
	/**从记录表中删除记录
	 * 
	 */
	public void deleteDatabaseByInfo(DownloadInfo info) {
		// Removes the program record first, then the segment rows for the same info.
		AccessDownload.getInstance(context).deleteProgramSub(info, true);
		AccessDownload.getInstance(context).deleteFromTableSegs(info);
	}
	

}
