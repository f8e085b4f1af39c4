/*
 * Shows a SearchInfo in a list with sticky headers: mode 0 lists only teams, any other mode lists
 * teams followed by players in one run of positions. getCount stores teamSize, which getView,
 * getHeaderId, getHeaderView and the click listeners use to split positions, so getCount must run
 * before them, as a list view does. getHeaderId puts teams under id 0 and players under id
 * teamSize, and getHeaderView draws a type label, or a one pixel blank view in mode 0. Tapping a
 * row opens TeamInfoActivity or PersonInfoActivity for that entry.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktv.widget.StickyListHeadersAdapter;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.SearchInfo;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

public class SearchResultAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	Context context;
	int type;
	SearchInfo info;
	ImageLoaderHelper helper = new ImageLoaderHelper();
	/**
	 * Number of teams, refreshed on every getCount call.
	 */
	int teamSize;

	public SearchResultAdapter(Context context, int type, SearchInfo info) {
		this.context = context;
		this.type = type;
		this.info = info;
	}

	@Override
	public int getCount() {
		teamSize = info.teamList.size();
		// With 3 teams and 4 players, mode 0 gives 3 rows and any other mode gives 7.
		int count = type == 0 ? teamSize : teamSize + info.playerList.size();
		return count;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_search_info, null);
			holder.headImg = (ImageView) convertView
					.findViewById(R.id.enroll_info_header_img);
			holder.teamImg = (ImageView) convertView
					.findViewById(R.id.enroll_info_team_img);
			holder.text = (TextView) convertView
					.findViewById(R.id.enroll_info_text);
			holder.text2 = (TextView) convertView
					.findViewById(R.id.enroll_info_text2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// text2 is set visible on every bind and then filled from the entry.
		holder.text2.setVisibility(View.VISIBLE);
		if (this.type == 0) {
			TeamInfo temp = info.teamList.get(position);
			holder.text.setText(temp.name);
			holder.text2.setText(temp.record == null ? "" : temp.record);
			helper.loadImage(holder.headImg, temp.pic, R.drawable.enroll_team_default);
			holder.teamImg.setVisibility(View.INVISIBLE);
		} else {
			// Positions below teamSize are teams; with 3 teams, position 4 maps to player index 4
			// - 3 = 1.
			if (position < teamSize && teamSize > 0) {
				TeamInfo temp = info.teamList.get(position);
				holder.text.setText(temp.name);
				holder.text2.setText(temp.record == null ? "" : temp.record);
				helper.loadImage(holder.headImg, temp.pic, R.drawable.enroll_team_default);
				holder.teamImg.setVisibility(View.INVISIBLE);
			} else {
				if (info.playerList.size() > 0) {
					PlayerInfo temp = info.playerList.get(position - teamSize);
					holder.text.setText(temp.name);
					holder.text2.setText(temp.position == null ? "" : temp.position);
					helper.loadImage(holder.headImg, temp.icon , R.drawable.enroll_person_default);
					// Players who belong to a team also show that team's icon; others keep the
					// slot as invisible space.
					if (temp.hasTeam) {
						holder.teamImg.setVisibility(View.VISIBLE);
						helper.loadImage(holder.teamImg, temp.teamIcon, R.drawable.enroll_team_default);
					} else {
						holder.teamImg.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Uses the same split as getView; in mode 0 the count equals teamSize, so every
				// tap opens a team.
				if (position < teamSize) {
					it.setClass(context, TeamInfoActivity.class);
					it.putExtra("teamId", info.teamList.get(position).id);
				} else {
					it.setClass(context, PersonInfoActivity.class);
					it.putExtra("playerId", info.playerList.get(position - teamSize).id);
				}
				context.startActivity(it);
			}
		});
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View v;
		if (this.type == 0) {
			v = new TextView(context);
			// Mode 0 has no section titles, so the header is a blank view one pixel high.
			v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		} else {
			v = LayoutInflater.from(context).inflate(
					R.layout.search_column_title_layout, null);
			TextView text = (TextView) v
					.findViewById(R.id.search_row_title_type);
			// Only header id 0 with at least one team is labeled as teams; with no teams, players
			// get id 0 as well (teamSize is 0) and are labeled as players.
			if(getHeaderId(position)==0 && teamSize > 0){
				text.setText("战队");
			}else{
				text.setText("玩家");
			}
			// The "more" control in the title layout is always hidden here.
			v.findViewById(R.id.search_row_title_more).setVisibility(View.GONE);
			v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}
		return v;
	}

	@Override
	public long getHeaderId(int position) {
		long flag;
		if(this.type == 0) {
			flag = 0;
		} else {
			if(position < teamSize) {
				flag = 0;
			} else {
				// Using teamSize as the players' id gives them a header id different from the
				// teams' 0 whenever any teams exist.
				flag = teamSize;
			}
		}
		return flag;
	}

	class ViewHolder {
		ImageView headImg;
		ImageView teamImg;
		TextView text;
		TextView text2;
	}
}
