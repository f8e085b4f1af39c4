/*
 * Supplies one full-size, center-cropped ImageView per RecommendData for a Gallery, loading each
 * picture through ImageLoaderHelper with a default image.
 */
package com.torsazo.talktvgame.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.torsazo.talktvgame.entity.RecommendData;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * 焦点图的图片
 */
public class GalleryAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<RecommendData> list;
	private ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();

	public GalleryAdapter(Activity activity, ArrayList<RecommendData> list) {
		this.activity = activity;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is; only a new one gets the scale type and layout
		// parameters.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The image is set on every call, so a reused view always shows the current position's
		// picture.
		imageLoaderHelper.loadImageDisk(imageView, list.get(position).pic,
				ResData.getInstance().getResourceId(activity, "default_horizontal", 2));
		return imageView;
	}
}
