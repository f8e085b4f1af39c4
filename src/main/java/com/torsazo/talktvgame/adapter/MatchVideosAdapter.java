/*
 * Lists the videos of one match under a single sticky header naming both teams and the match. Each
 * row shows a thumbnail, an intro and, when present, a play length converted from seconds by
 * formatTime. Tapping a row opens the player intent built from the video's web, normal and
 * high-quality paths. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersAdapter;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.MatchVideoResult;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.VideoInfo;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class MatchVideosAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	private Context context;
	ImageLoaderHelper helper = new ImageLoaderHelper();
	MatchVideoResult result;
	public MatchVideosAdapter(Context context,MatchVideoResult result){
		this.context = context;
		this.result = result;
	}
	@Override
	public int getCount() {
		// A null video list gives zero rows rather than a failure in getView.
		return result.videos != null ? result.videos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_match_video, parent,false);
			holder.icon = (ImageView) convertView.findViewById(R.id.match_video_img);
			holder.time = (TextView) convertView.findViewById(R.id.match_video_time);
			holder.intro = (TextView) convertView.findViewById(R.id.match_video_text2);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoInfo vi = result.videos.get(position);
		helper.loadImage(holder.icon, vi.icon, ResData.getInstance().getResourceId(context, "list_item_default", 2));
		holder.intro.setText(vi.intro);
		// Visibility is reset both ways because a recycled row may have hidden the time for an
		// earlier video.
		if(TextUtils.isEmpty(vi.playTime)){
			holder.time.setVisibility(View.GONE);
		}else{
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(formatTime(vi.playTime));
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// vi is captured on each bind, so a recycled row's listener plays the video now at
				// its position.
				Intent intent = CommonUtils.getPlayerIntent(context, vi.webUrl,vi.videoPath,vi.highQualityPath, "", 2, 0, 0, "", vi.intro, vi.icon);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		TextView title,time,intro;
		ImageView icon;
	}
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.search_column_title_layout,parent,false);
		TextView title = (TextView) view.findViewById(R.id.search_row_title_type);
		// A single line with an end ellipsis keeps long team and match names from wrapping the
		// header.
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setText(result.teamName1+" vs "+result.teamName2+"  "+result.matchName);
		view.findViewById(R.id.search_row_title_more).setVisibility(View.GONE);
		return view;
	}
	@Override
	public long getHeaderId(int position) {
		// Every row shares id 0, so one header stays pinned above the whole list.
		return 0;
	}
	/**
	 * Turns a count of seconds into HH:mm:ss, padding each part to two digits, so 3725 gives
	 * 01:02:05. Hours have no cap, so 360000 gives 100:00:00. Text that is not a whole number
	 * throws inside the try and is returned unchanged.
	 */
	public String formatTime(String time){
		try {
			long t = Long.parseLong(time);
			StringBuilder sb = new StringBuilder();
			if(t/3600 < 10){
				sb.append("0").append(t/3600).append(":");
			}else{
				sb.append(t/3600).append(":");
			}
			t = t%3600;
			if(t/60 <  10){
				sb.append("0").append(t/60).append(":");
			}else{
				sb.append(t/60).append(":");
			}
			t = t%60;
			if(t < 10){
				sb.append("0" + t);
			}else{
				sb.append(t);
			}
			time = sb.toString();
		} catch (Exception e) {
		}
		return time;
	}
}
