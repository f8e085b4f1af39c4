/*
 * Works through the cache queue as a started service, one task at a time. Tasks come from the
 * database: a task already in the downloading state comes first, otherwise the oldest waiting task
 * is promoted. DownloadManager reports progress, completion and errors by broadcast. The receiver
 * updates one ongoing notification, moves to the next task, or puts a failed task back for another
 * attempt until MAX_TRIES is reached. When no downloading or waiting task remains, the
 * notification is removed and the service stops itself.
 */
package com.torsazo.offlinelibrary.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torsazo.offlinecachelibrary.R;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinelibrary.entity.VideoFormat;
import com.torsazo.offlinelibrary.util.CommonUtils;

import java.util.ArrayList;

/**
 * 缓存队列：下载状态为下载中的任务，没有时取第一个等待中的；完成或出错后接着下一个。
 * extra "bundle" {action}：3 开始（或换成）下载中的任务，4 暂停当前任务；没有 bundle 同 3。
 * 下载失败的任务重试几次后置为出错。
 */
public class DownloadService extends Service {

	/**
	 * The same id is used to post and to cancel, so there is only ever one notification from this
	 * service.
	 */
	private static final int NOTIFICATION_ID = 38348;
	private static final int MAX_TRIES = 3;

	private AccessDownload accessDownload;
	private NotificationManager notificationManager;
	/**
	 * Counts consecutive failures of the current task; it is reset on completion and whenever the
	 * failed task is not retried.
	 */
	private int tries;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(DownloadManager.extra_loadinfo);
			String action = intent.getAction();
			// info can be null if the broadcast carries no extra; notifyProgress ignores null.
			if (DownloadManager.ACTION_DOWNLOAD_REFRESH.equals(action)) {
				notifyProgress(info);
			} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				tries = 0;
				startNext();
			} else if (DownloadManager.ACTION_DOWNLOAD_ERROR.equals(action)) {
				// 下载失败时任务回到等待中：重试，几次后置为出错
				if (info != null && info.state == DownloadInfoState.WAITTING) {
					// Worked example: the first error gives tries 1 and the second gives 2, both
					// under 3, so the task goes back to DOWNLOADING; the third error gives 3 and
					// the task becomes ERROR.
					info.state = ++tries < MAX_TRIES ? DownloadInfoState.DOWNLOADING : DownloadInfoState.ERROR;
					accessDownload.updateDownloadState(info);
					sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_ERROR_RETURY));
				}
				// Once the failed task is not going to run again, the count is cleared so that the
				// next task starts from zero.
				if (info == null || info.state != DownloadInfoState.DOWNLOADING) {
					tries = 0;
				}
				// startNext either picks up the same task again, if it is still DOWNLOADING, or
				// moves to the next one.
				startNext();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		accessDownload = AccessDownload.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_REFRESH);
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_ERROR);
		// From API 33 the flag is passed so that this receiver does not accept broadcasts from
		// other apps.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle bundle = intent == null ? null : intent.getBundleExtra("bundle");
		// Only action 4 pauses; any other value, or a missing bundle, starts or resumes the queue.
		if (bundle != null && bundle.getInt("action") == 4) {
			// 列表已把任务改为暂停
			DownloadManager.stop();
			notificationManager.cancel(NOTIFICATION_ID);
		} else {
			startNext();
		}
		return START_NOT_STICKY;
	}

	private void startNext() {
		// queryDownloadInfo returns rows in insertion order, so index 0 is the oldest task in that
		// state.
		ArrayList<DownloadInfo> infos = accessDownload.queryDownloadInfo(DownloadInfoState.DOWNLOADING);
		if (infos.isEmpty()) {
			infos = accessDownload.queryDownloadInfo(DownloadInfoState.WAITTING);
			if (infos.isEmpty()) {
				notificationManager.cancel(NOTIFICATION_ID);
				stopSelf();
				return;
			}
			// The promoted task is saved as DOWNLOADING, so later calls find it in the first
			// query.
			infos.get(0).state = DownloadInfoState.DOWNLOADING;
			accessDownload.updateDownloadState(infos.get(0));
		}
		DownloadInfo current = infos.get(0);
		// 换任务时当前任务静静停下，不发暂停消息
		if (DownloadManager.currentDownloadInfo != null) {
			DownloadManager.deleteDownloadingFile();
		}
		// 暂停、删除的标志没有地方复位，不在这里清掉的话之后每个任务一开始就停下
		DownloadManager.download_pause = false;
		DownloadManager.download_delete = false;
		// The cache path is read again before each task, so a directory changed in settings
		// applies from the next task on.
		DownloadUtils.sdCardfileDir = CommonUtils.getCachePath(this);
		DownloadManager manager = DownloadManager.getInstance(getApplicationContext());
		// Only MP4_FORMAT goes to the single-file download; every other format value takes the
		// m3u8 path.
		if (current.videoFormat == VideoFormat.MP4_FORMAT) {
			manager.downloadMp4File(current);
		} else {
			DownloadManager.downloadM3u8File(current);
		}
		// The notification appears at once, showing the stored progress.
		notifyProgress(current);
	}

	private void notifyProgress(DownloadInfo info) {
		if (info == null) {
			return;
		}
		// The bar's maximum is 100, so info.progress is shown as a percentage.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(getString(R.string.cache_notification_tips))
				.setContentText(info.programName).setProgress(100, info.progress, false)
				.setOngoing(true);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public void onDestroy() {
		// This pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
