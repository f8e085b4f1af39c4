/*
 * Lists recent match results, drawing the team with more wins on the left with its icon, name and
 * score first. Rows are recycled through a ViewHolder kept in the view's tag, and a video marker
 * shows for matches that have videos.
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
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class MatchRecentRecordAdapter extends BaseAdapter{
	/**
	 * Replaced by the constructor's list, which is then used directly rather than copied.
	 */
	List<MatchInfo> datas = new ArrayList<MatchInfo>();
	ImageLoaderHelper helper = new ImageLoaderHelper();
	Context context;
	public MatchRecentRecordAdapter(Context context,List<MatchInfo> datas){
		this.context = context;
		this.datas = datas;
	}
	@Override
	public int getCount() {
		return datas.size();
	}
	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row's first use inflates it and caches its child views in a ViewHolder; recycled rows
		// reuse the cached views.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_live_match, null);
			holder.teamImg1 = (ImageView) convertView.findViewById(R.id.live_item_img1);
			holder.teamImg2 = (ImageView) convertView.findViewById(R.id.live_item_img2);
			holder.teamName1 = (TextView) convertView.findViewById(R.id.live_item_team1);
			holder.teamName2 = (TextView) convertView.findViewById(R.id.live_item_team2);
			holder.score = (TextView) convertView.findViewById(R.id.live_item_score);
			holder.time = (TextView) convertView.findViewById(R.id.live_item_time);
			holder.video = (ImageView) convertView.findViewById(R.id.live_item_video);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final MatchInfo temp = datas.get(position);
		// Only a strict lead keeps the given order; ties and leads by team two swap the sides.
		// Example: 1:2 is shown with team two first as 2:1, and 1:1 also puts team two first.
		if(temp.teamWinCount1 > temp.teamWinCount2){
			helper.loadImage(holder.teamImg1, temp.teamIcon1, R.drawable.enroll_team_default);
			helper.loadImage(holder.teamImg2, temp.teamIcon2, R.drawable.enroll_team_default);
			holder.teamName1.setText(temp.teamName1);
			holder.teamName2.setText(temp.teamName2);
			holder.score.setText(temp.teamWinCount1+":"+temp.teamWinCount2);
		}else{
			helper.loadImage(holder.teamImg1, temp.teamIcon2, R.drawable.enroll_team_default);
			helper.loadImage(holder.teamImg2, temp.teamIcon1, R.drawable.enroll_team_default);
			holder.teamName1.setText(temp.teamName2);
			holder.teamName2.setText(temp.teamName1);
			holder.score.setText(temp.teamWinCount2+":"+temp.teamWinCount1);
		}
		holder.time.setText(temp.hasBegun);
		// Visibility is set both ways because a recycled row may still carry the previous match's
		// marker state.
		if(temp.hasVideos){
			holder.video.setVisibility(View.VISIBLE);
		}else{
			holder.video.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Holds a row's child views so that each is looked up only once per inflated row.
	 */
	class ViewHolder{
		ImageView teamImg1,teamImg2,video;
		TextView teamName1,teamName2,score,time;
	}
	
}
