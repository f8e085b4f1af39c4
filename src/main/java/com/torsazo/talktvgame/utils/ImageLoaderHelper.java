package com.torsazo.talktvgame.utils;

import android.widget.AbsListView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * 异步加载网络图片；加载中、地址为空和失败时显示 defaultRes
 */
public class ImageLoaderHelper {

	private ImageLoader imageLoader = ImageLoader.getInstance();

	public void loadImage(ImageView imageView, String url, int defaultRes) {
		display(imageView, url, defaultRes, false);
	}

	/** 同 loadImage，另外把图片缓存到磁盘 */
	public void loadImageDisk(ImageView imageView, String url, int defaultRes) {
		display(imageView, url, defaultRes, true);
	}

	/** 列表快速滑动时暂停加载 */
	public void pauseOnScroll(AbsListView listView) {
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				false, true));
	}

	private void display(ImageView imageView, String url, int defaultRes,
			boolean onDisk) {
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(imageView
					.getContext().getApplicationContext()));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
				.cacheInMemory(true).cacheOnDisk(onDisk).build();
		imageLoader.displayImage(url, imageView, options);
	}
}
