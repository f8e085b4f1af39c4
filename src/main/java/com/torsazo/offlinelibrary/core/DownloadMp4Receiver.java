/*
 * Turns download broadcasts into changes on the single DownloadInfo given through setParams, saves
 * each change through AccessDownload and rebroadcasts it. It ignores every intent until an info is
 * set, and every intent without an extra_download_id. Pause intents with reason 195 set state 0,
 * and those with reason 403 or 498 set state 4. Error intents set state 4, id updates store the
 * new downloadId, and completion records the file path and progress 100 with state 2.
 */
package com.torsazo.offlinelibrary.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

import java.io.File;

public class DownloadMp4Receiver extends BroadcastReceiver {
	  
	public static final String TAG=DownloadMP4Manager.TAG;
	DownloadInfo currentDownloadInfo;

	public void setParams(DownloadInfo downloadInfo){
		currentDownloadInfo=downloadInfo;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();

		   if(currentDownloadInfo!=null){
			    
				long downloadId=intent.getLongExtra(
						   "extra_download_id", -1);
				if(downloadId!=-1){
				
			   if(DownloadMP4Manager.ACTION_DOWNLOAD_MP4_PAUSE.equals(action)){
				   
				   // Defaults to -100 when the extra is absent; that value matches none of the
				   // codes tested below, so nothing happens.
				   int reason = intent.getIntExtra("reason", -100);
				   // Reason 193 is skipped, as is any reason other than 195, 403 and 498.
				   if(reason!=193){
				   if(reason == 195){
						   handleAction(context,0,"com.torsazo.offlinecache.error",reason);  
					}else if(reason == 403 || reason == 498){
							 //禁止访问
							 handleAction(context,4,"com.torsazo.offlinecache.error",reason); 
					}
				}
				 
			   }else if(DownloadMP4Manager.ACTION_DOWNLOAD_MP4_ERROR.equals(action)){
					handleAction(context,4,"com.torsazo.offlinecache.error",-100);  
			   }else if(DownloadMP4Manager.ACTION_DOWNLOAD_MP4_UPDATA_DOWNLOADID.equals(action)){ 
				        //更新downloadId
					    Log.d(TAG, "ACTION_DOWNLOAD_MP4_UPDATA_DOWNLOADID-->>"+downloadId);
						// The incoming id replaces the stored one; the observer shares this
						// object, so its later byte queries use the new id.
						currentDownloadInfo.downloadId=downloadId;
						AccessDownload.getInstance(context).updateMp4DownloadId(currentDownloadInfo);
						//通过广播更新控制器的downloadId
						sendBroadcast(context,"com.torsazo.offlinecache.progressrefresh",currentDownloadInfo,-100);
					
			   } else if (action.startsWith(DownloadMP4Manager.ACTION_DOWNLOAD_MP4_COMPLETE) && DownloadService.action!=2) {
						// 下载完成
				       Log.d(TAG, "ACTION_DOWNLOAD_MP4_COMPLETE-->>"+currentDownloadInfo.downloadId);
				        // The finished file is always named wht.mp4, inside the directory that
				        // DownloadUtils.getFileDir gives for this item.
				        String fullName=DownloadUtils.getFileDir(currentDownloadInfo)+File.separator+"wht.mp4";
						currentDownloadInfo.fileLocation=fullName;
						currentDownloadInfo.progress=100;
						AccessDownload.getInstance(context).updateDownloadInfo(currentDownloadInfo);
						//通过广播更新控制器的完成
						handleAction(context,2,"com.torsazo.offlinecache.complete",-100);  
			   }
		     }
		  }
    }
	
	/**更新数据库状态,并通过广播实现前端刷新
	 * 
	 */
	public void handleAction(final Context c,int state,String action,int reason) {
		// Needs both a context and a current info; without either, the state is not changed, saved
		// or broadcast.
		if(c!=null&&currentDownloadInfo!=null){
			currentDownloadInfo.state=state;
			AccessDownload.getInstance(c).updateDownloadState(currentDownloadInfo);
			sendBroadcast(c,action,currentDownloadInfo,reason);
		}
	}
	
	private void sendBroadcast(Context c,final String action,DownloadInfo downloadInfo,int reason){
		String NoticeID =  DownloadService.NOTIFICATION_ID+"_";	
		// For example, an error becomes NOTIFICATION_ID + "_com.torsazo.offlinecache.error", the
		// same prefix form the observer uses for progress.
		Intent intent = new Intent(NoticeID + action);
		// Sends the currentDownloadInfo field rather than the downloadInfo parameter; at every
		// call in this class the two are the same object.
		intent.putExtra("loadinfo", currentDownloadInfo);
		intent.putExtra("reason", reason);
		c.sendBroadcast(intent);
	}
}
