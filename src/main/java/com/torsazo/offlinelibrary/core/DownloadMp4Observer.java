/*
 * Refreshes progress for the single DownloadInfo given through setParams each time anything under
 * the downloads content URI changes. If that item is in state 3, the state pauseById sets, it
 * cancels the DownloadService notification. Otherwise it asks DownloadMP4Server for the downloaded
 * and total bytes and turns them into a percent. It saves and broadcasts that percent only when it
 * rises, and it does nothing until setParams has supplied the info.
 */
package com.torsazo.offlinelibrary.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.mozillaonline.downloadprovider.DownloadMP4Server;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

public class DownloadMp4Observer extends ContentObserver {
	
	public static final String TAG=DownloadMP4Manager.TAG;
	Context context;
	DownloadInfo currentDownloadInfo;

	public DownloadMp4Observer(Handler handler) {
		super(handler);
	}

	public void setParams(DownloadInfo downloadInfo,Context context){
		currentDownloadInfo=downloadInfo;
		this.context=context;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		updateDownloadMp4Progress();
	}
	
	private void updateDownloadMp4Progress() {
		// A downloadId of -1 skips all work; the receiver replaces it with the real id when the
		// update-id broadcast arrives.
		if(currentDownloadInfo!=null&&currentDownloadInfo.downloadId!=-1){
		   if(currentDownloadInfo.state==3){
			   Log.e("msg", "mp4 has paused");	
			   NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(DownloadService.NOTIFICATION_ID); 
		   }else{
     	       	RestartDownloadManage.getInstance().sendCountMessage(9);  
     			// info[0] holds the bytes downloaded and info[1] the total, as updateProgress
     			// reads them.
     			int[] info = DownloadMP4Server.getInstance(context).getBytesAndStatus(currentDownloadInfo.downloadId);
     			updateProgress(info);
		  }
     	}
	}
	
	
	/**更新进度条
	 * 
	 */
	private void updateProgress(int[] info) {
		float bytes_downloaded = info[0];
		float bytes_total = info[1];
		if(context!=null&&currentDownloadInfo!=null){
		Log.d(TAG, "downloadHandler-->>("+currentDownloadInfo.downloadId+")MP4_PROGRESS:"+bytes_downloaded/1000f/1000f+"M /"+bytes_total/1000000f+"M");
		// Worked example: 3,500,000 of 10,000,000 bytes gives 35. A total of 0 gives Infinity
		// (cast to Integer.MAX_VALUE) or NaN (cast to 0), and the check below rejects both.
		int percent=(int) (bytes_downloaded*100.0/bytes_total);
		// Only a value that rises and stays below 100 is saved and broadcast; 100 is left to the
		// receiver's completion branch, which sets it.
		if (percent > currentDownloadInfo.progress && percent < 100) {
				currentDownloadInfo.progress = percent;
				AccessDownload.getInstance(context).updateDownloadProgress(currentDownloadInfo);
					// The action is the notification id, an underscore and the refresh suffix, the
					// same form DownloadMp4Receiver.sendBroadcast builds.
					String NoticeID =  DownloadService.NOTIFICATION_ID+"_"+ "com.torsazo.offlinecache.progressrefresh";
					Intent intent = new Intent(NoticeID);
					intent.putExtra("loadinfo", currentDownloadInfo);
				    context.sendBroadcast(intent);
			}
		}
		
	}

}
