/*
 * Lists teams or players found by a search, flattened from per-stage groups into one sequence with
 * a sticky header for each stage. A type of 0 selects the team lists, and any other value selects
 * the player lists. getCount sums the group sizes and stores the group count in stageCount, which
 * getHeaderId and getIndex both read, so getCount must run first. A flat position maps to its
 * group through getIndex, and to its place within that group by subtracting getHeaderId.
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
import com.torsazo.talktvgame.activity.InfoSearchMoreActivity;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.StageInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class InfoSearchAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	ImageLoaderHelper helper = new ImageLoaderHelper();
	Context context;
	int type;
	//赛程
	StageInfo info;
	/**
	 * Number of stage groups in the active list; it is set only by getCount.
	 */
	int stageCount;//总轮数
	int stageId;
	String key;
	/**
	 * When true, the more link in each header is hidden.
	 */
	boolean isMore;
	public InfoSearchAdapter(Context context,StageInfo info,int type,String key,boolean isMore){
		this.context = context;
		this.type = type;
		this.info = info;
		this.key = key;
		this.isMore = isMore;
	}
	@Override
	public int getCount() {
		int count = 0;
		if(type == 0){
			stageCount = info.teams.size();
			if(stageCount>0){
				for (int i = 0; i < stageCount; i++) {
					count += info.teams.get(i).teamList.size();
				}
			}
		}else{
			stageCount = info.players.size();
			if(stageCount>0){
				for (int i = 0; i < stageCount; i++) {
					count += info.players.get(i).playerList.size();
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed through this method; getView and its click handler read them
		// directly from info.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_search_info, null);
			holder.headImg = (ImageView) convertView.findViewById(R.id.enroll_info_header_img);
			holder.teamImg = (ImageView) convertView.findViewById(R.id.enroll_info_team_img);
			holder.text = (TextView) convertView.findViewById(R.id.enroll_info_text);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		if(type == 0){
			// With team groups of sizes 3 and 2, position 4 gives group index 1 and header id 3,
			// so this reads item 4 - 3 = 1 of the second group.
			TeamInfo teamInfo = info.teams.get(getIndex(position)).teamList.get(position - (int)getHeaderId(position));
			String lack = "";
			// A positive lackCount appends a suffix containing that count after four spaces; zero
			// or less shows the name alone.
			if(teamInfo.lackCount>0){
				lack = "    缺"+teamInfo.lackCount+"人";
			}
			holder.text.setText(teamInfo.name+lack);
			helper.loadImage(holder.headImg, teamInfo.pic, R.drawable.enroll_team_default);
			// The team badge is hidden for both result kinds.
			holder.teamImg.setVisibility(View.GONE);
		}else{
			PlayerInfo playerInfo = info.players.get(getIndex(position)).playerList.get(position - (int)getHeaderId(position));
			String title = "";
			if(TextUtils.isEmpty(playerInfo.position)){
				title = "";
			}else{
				title = "    "+playerInfo.position;
			}
			holder.text.setText(playerInfo.name+title);
			helper.loadImage(holder.headImg, playerInfo.icon, R.drawable.enroll_person_default);
			holder.teamImg.setVisibility(View.GONE);
		}
		// A new listener is set on each bind, so a recycled row opens the entry for its current
		// position, which is looked up again at click time.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(type == 0){
					intent.setClass(context, TeamInfoActivity.class);
					intent.putExtra("teamId", info.teams.get(getIndex(position)).teamList.get(position-(int)getHeaderId(position)).id);
				}else{
					intent.setClass(context, PersonInfoActivity.class);
					intent.putExtra("playerId", info.players.get(getIndex(position)).playerList.get(position-(int)getHeaderId(position)).id);
				}
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		// A new header view is inflated on every call, and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.search_column_title_layout, parent,false);
		TextView typeText = (TextView) view.findViewById(R.id.search_row_title_type);
		TextView moreText = (TextView) view.findViewById(R.id.search_row_title_more);
		if(type == 0){
			typeText.setText(info.teams.get(getIndex(position)).value);
		}else{
			typeText.setText(info.players.get(getIndex(position)).value);
		}
		
		if(isMore){
			moreText.setVisibility(View.GONE);
		}
		moreText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The more screen receives the search type and key, plus the id and value of the
				// stage this header belongs to.
				Intent intent = new Intent(context,InfoSearchMoreActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("key", key);
				if(type == 0){
					intent.putExtra("stageId", info.teams.get(getIndex(position)).id);
					intent.putExtra("stage", info.teams.get(getIndex(position)).value);
				}else{
					intent.putExtra("stageId", info.players.get(getIndex(position)).id);
					intent.putExtra("stage", info.players.get(getIndex(position)).value);
				}
				context.startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// the header id is the position of the first item in its group
		if(stageCount>0){
			// This keeps a running total of group sizes. With sizes 3 and 2, positions 0 to 2
			// return 0 and positions 3 to 4 return 3. An empty group adds nothing and is passed
			// over, and a position past the end falls through to 0.
			int count = 0;
			if(type == 0){
				for (int i = 0; i < stageCount; i++) {
					count += info.teams.get(i).teamList.size();
					if(position<count){
						return count- info.teams.get(i).teamList.size();
					}
				}
			}else{
				for (int i = 0; i < stageCount; i++) {
					count += info.players.get(i).playerList.size();
					if(position<count){
						return count - info.players.get(i).playerList.size();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Finds the index of the group that holds a flat position, using the same running total as
	 * getHeaderId. A position at or past the total runs the loop out and returns stageCount.
	 */
	public int getIndex(int position) {
		int count = 0;
		int i;
		if(type == 0){
			for (i = 0; i < stageCount; i++) {
				count += info.teams.get(i).teamList.size();
				if(position<count){
					return i;
				}
			}
		}else{
			for (i = 0; i < stageCount; i++) {
				count += info.players.get(i).playerList.size();
				if(position<count){
					return i;
				}
			}
		}
		return i;
	}
	
	class ViewHolder{
		ImageView headImg;
		ImageView teamImg;
		TextView text;
	}
}
