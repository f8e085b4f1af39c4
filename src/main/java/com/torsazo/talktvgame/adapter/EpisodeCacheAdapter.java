/*
 * Binds a list of program episodes to rows that show each episode's name beside an icon, and
 * colors each row by the state in its cache info. The adapter holds a reference to the list it is
 * given, so changes to that list appear after the next refresh. Rows are recycled through a holder
 * stored in each view's tag.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.CacheInfo;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.utils.CommonUtils;

import java.util.ArrayList;

public class EpisodeCacheAdapter extends BaseAdapter {

	private ArrayList<ProgramEpisode> list;
	Context context;
	Resources resources;
	/**
	 * Left text padding of 10 dp, converted to pixels once in the constructor and applied to every
	 * row on each bind.
	 */
	private int padding;
	public EpisodeCacheAdapter(Context context, ArrayList<ProgramEpisode> list) {
		super();
		this.context = context;
		this.list = list;
		resources = context.getResources();
		padding = CommonUtils.dip2px(context, 10);
	}

	@Override
	public int getCount() {
		return (list != null) ? list.size() : 0;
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
		ViewHolder holder = null;
		View v = convertView;
		// A null convertView means there is no row to recycle, so one is inflated and its three
		// children are cached in a holder; later binds then skip findViewById.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.cache_pd_movie_list_item, null);
			holder = new ViewHolder();
			holder.frame = (RelativeLayout) v.findViewById(R.id.frame);
			holder.textView = (TextView) v.findViewById(R.id.textView);
			holder.imageView = (ImageView) v.findViewById(R.id.pic);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		ProgramEpisode ep = list.get(position);
		String temp = ep.name;
		// Clearing the text for a null name stops a recycled row from keeping the previous
		// episode's title.
		if (temp != null) {
			holder.textView.setText(temp);
		} else {
			holder.textView.setText("");
		}
		CacheInfo cacheData = ep.cacheInfo;
		// highlight the states 0, 6 and 2, everything else is shown plain
		switch (cacheData.state) {
		case 0:
		case 6:
			holder.frame.setBackgroundColor(resources.getColor(R.color.c_common_background_light));
			holder.textView.setTextColor(resources.getColor(R.color.c_common_text_dark));
			holder.imageView.setImageResource(R.drawable.cache_juji_focus);
			break;
		case 2:
			holder.frame.setBackgroundColor(resources.getColor(R.color.c_common_background_light));
			holder.textView.setTextColor(resources.getColor(R.color.c_common_text_dark));
			holder.imageView.setImageResource(R.drawable.cache_juji_focus);
			break;
		// Every branch sets the background, text color and icon, so a recycled row never keeps the
		// look of the state it showed before.
		default:
			holder.textView.setTextColor(resources.getColor(R.color.black));
			holder.frame.setBackgroundColor(resources.getColor(R.color.white));
			holder.imageView.setImageResource(R.drawable.cache_juji_unfocus);
			break;
		}
		
		holder.textView.setPadding(padding, 0, 0, 0);
		return v;
	}

	private class ViewHolder {
		public RelativeLayout frame;
		public TextView textView;
		public ImageView imageView;
	}

}
