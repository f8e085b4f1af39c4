/*
 * Relays download broadcasts from DownloadManager to two fragments. Refresh, error, parse-error
 * and retry actions go only to the caching fragment, while completion goes to both the caching and
 * the cached fragment. Each branch matches the intent action, reads the DownloadInfo extra where
 * the action carries one, and forwards it only while the target fragment is not detached. Pause is
 * received and ignored. The fragments are fixed at construction.
 */
package com.torsazo.talktvgame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsazo.offlinecache.fragment.CachedFragment;
import com.torsazo.offlinecache.fragment.CachingFragment;
import com.torsazo.offlinelibrary.core.DownloadManager;
import com.torsazo.offlinelibrary.entity.DownloadInfo;

public class CacheDownloadReceiver extends BroadcastReceiver {

	private CachingFragment cachingFragment;
	private CachedFragment cachedFragment;
	
	/**
	 * Both fragments are held for the receiver's lifetime. Only the refresh branch allows a null
	 * caching fragment; the other branches dereference the fragments directly, so they must be
	 * non-null when those actions arrive.
	 */
	public CacheDownloadReceiver(CachingFragment cachingFragment, CachedFragment cachedFragment) {
		this.cachedFragment = cachedFragment;
		this.cachingFragment = cachingFragment;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// getAction() must be non-null, since each branch calls equals on it.
		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_REFRESH)) {
			// 进度变化
			// A missing "progress" extra reads as 0.
			int progress = intent.getIntExtra(DownloadManager.extra_progress, 0);
			DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(DownloadManager.extra_loadinfo);
			// Without "loadinfo" no refresh is sent; the fragment receives the received info with
			// its progress set.
			if (info != null) {
				info.progress = progress;
				if (cachingFragment != null && !cachingFragment.isDetached()){
					cachingFragment.onRefresh(info);
				}
			}
		}
		else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// 下载完成
			DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(DownloadManager.extra_loadinfo);
			// The same info object reaches both fragments, and it is null if the extra was not
			// sent.
			if (!cachingFragment.isDetached()){
				cachingFragment.onComplete(info);
			}
			if (!cachedFragment.isDetached()){
				cachedFragment.onComplete(info);
			}
		}
		else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_ERROR)) {
			// 下载出错
			DownloadInfo info = (DownloadInfo) intent.getSerializableExtra(DownloadManager.extra_loadinfo);
			if (!cachingFragment.isDetached()){
				cachingFragment.onError(info);
			}
		}
		else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_PAUSE)){
			// 下载暂停
		}
		else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_PARSE_ERROR)) {
			// 实例解析出错
			if (!cachingFragment.isDetached()){
				// Parse errors carry no DownloadInfo, so the fragment receives null.
				cachingFragment.onError(null);
			}
		}
		else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_ERROR_RETURY)) {
			// 错误重试
			if (!cachingFragment.isDetached()){
				// A retry is reported to the fragment as a refresh with null info.
				cachingFragment.onRefresh(null);
			}
		}
	}

}
