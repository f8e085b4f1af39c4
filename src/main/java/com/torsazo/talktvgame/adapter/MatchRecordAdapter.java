/*
 * Lists one team's match records, drawing that team from the TeamInfo, using its picture and name
 * in place of side one of each record. The side with more wins goes on the left. Rows are recycled
 * through a ViewHolder in the view's tag. Tapping a record that has videos opens
 * MatchVideosActivity with the match id.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.MatchVideosActivity;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class MatchRecordAdapter extends BaseAdapter{
	List<MatchInfo> datas = new ArrayList<MatchInfo>();
	ImageLoaderHelper helper = new ImageLoaderHelper();
	Context context;
	TeamInfo info;
	public MatchRecordAdapter(Context context,TeamInfo info){
		this.context = context;
		// Rows read info.records directly. Team one of each record stands for this team, since its
		// icon and name are taken from info.
		this.datas = info.records;
		this.info = info;
	}
	@Override
	public int getCount() {
		return datas.size();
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
		// Using >= keeps the team on the left for wins and ties. The sides swap only when the
		// opponent leads, so 2:3 shows the opponent first as 3:2.
		if(temp.teamWinCount1 >= temp.teamWinCount2){
			helper.loadImage(holder.teamImg1, info.pic, R.drawable.enroll_team_default);
			helper.loadImage(holder.teamImg2, temp.teamIcon2, R.drawable.enroll_team_default);
			holder.teamName1.setText(info.name);
			holder.teamName2.setText(temp.teamName2);
			holder.score.setText(temp.teamWinCount1+":"+temp.teamWinCount2);
			holder.time.setText(temp.hasBegun);
		}else{
			helper.loadImage(holder.teamImg1, temp.teamIcon2, R.drawable.enroll_team_default);
			helper.loadImage(holder.teamImg2, info.pic,  R.drawable.enroll_team_default);
			holder.teamName1.setText(temp.teamName2);
			holder.teamName2.setText(info.name);
			holder.score.setText(temp.teamWinCount2+":"+temp.teamWinCount1);
			holder.time.setText(temp.hasBegun);
		}
		// Set both ways, since a recycled row may still show the previous record's marker.
		if(temp.hasVideos){
			holder.video.setVisibility(View.VISIBLE);
		}else{
			holder.video.setVisibility(View.GONE);
		}
		// Set on every bind so that a recycled row's listener refers to the match now at this
		// position. Rows without videos still take clicks but do nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(temp.hasVideos){
					Intent intent = new Intent(context,MatchVideosActivity.class);
					intent.putExtra("id", temp.id);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Caches a row's child views after the first inflation.
	 */
	class ViewHolder{
		ImageView teamImg1,teamImg2,video;
		TextView teamName1,teamName2,score,time;
	}
	
	
	
	
}
