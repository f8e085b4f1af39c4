/*
 * Feeds a side menu list, drawing each LeftMenuItem either as a child row (icon, name, divider
 * line) when it is enabled or as a header row showing only its name when it is not. getView
 * ignores convertView and inflates a new row on every call, so a header view is never reused for a
 * child row or the reverse.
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
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import java.util.List;

/**
 * 侧边栏二级adapter
 */
public class MenuAdapter extends BaseAdapter {

	/**
	 * Positions index straight into this list, so getCount, getItem and getView all read the list
	 * passed in by the caller.
	 */
	private List<LeftMenuItem> list;
	private Context context;

	public MenuAdapter(Context context, List<LeftMenuItem> list) {
		this.context = context;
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
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		LeftMenuItem item = list.get(position);
		// The enable flag picks the layout: true gives an enabled child row, false gives a header
		// row whose view is marked disabled.
		if (item.isEnable()) {
			v = LayoutInflater.from(context).inflate(
					R.layout.item_left_menu_child, null);
			ImageView img = (ImageView) v.findViewById(R.id.left_menu_child_img);
			TextView text = (TextView) v.findViewById(R.id.left_menu_child_text);
			TextView line = (TextView) v.findViewById(R.id.left_menu_child_line);
			img.setImageResource(item.getRes());
			text.setText(item.getName());
			// Only the last row hides its divider; with five items, position 4 has no line and
			// positions 0 to 3 show one.
			if (position == getCount() - 1) {
				line.setVisibility(View.GONE);
			} else {
				line.setVisibility(View.VISIBLE);
			}
			v.setEnabled(true);
		} else {
			v = LayoutInflater.from(context).inflate(
					R.layout.item_left_menu_header, null);
			TextView header = (TextView) v
					.findViewById(R.id.left_menu_header_text);
			header.setText(item.getName());
			v.setEnabled(false);
		}
		return v;
	}

}
