/*
 * Builds list rows from String arrays in the order {picture address, name, description}, using the
 * team_list_item layout. The adapter holds the caller's list itself, so changes the caller makes
 * show after the list is told to refresh.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * 图片、名称和说明一行的列表（栏目、应用、资讯、联赛）；每行为 {图片地址, 名称, 说明}
 */
public class PicTextAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String[]> rows;
	private ImageLoaderHelper imageLoaderHelper = new ImageLoaderHelper();

	public PicTextAdapter(Context context, ArrayList<String[]> rows) {
		this.context = context;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row view is inflated only when there is none to recycle.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.team_list_item, parent, false);
		}
		String[] row = rows.get(position);
		ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
		// A null picture address hides the image. Otherwise the picture loads with a default
		// image.
		pic.setVisibility(row[0] == null ? View.GONE : View.VISIBLE);
		if (row[0] != null) {
			imageLoaderHelper.loadImage(pic, row[0], ResData.getInstance()
					.getResourceId(context, "list_item_default", 2));
		}
		((TextView) convertView.findViewById(R.id.name)).setText(row[1]);
		((TextView) convertView.findViewById(R.id.follow)).setText(row[2]);
		return convertView;
	}
}
