/*
 * Lists team members with an avatar, a name and position line, and a badge for the team leader.
 * setEdit shows delete icons that call deletePlayer on the hosting TeamInfoActivity, so in edit
 * mode the context must be that activity. Tapping any row opens PersonInfoActivity with that
 * player's id.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class PlayerListAdapter extends BaseAdapter{
	/**
	 * The empty list is replaced by the constructor argument, so the adapter reads the caller's
	 * list directly.
	 */
	List<PlayerInfo> datas = new ArrayList<PlayerInfo>();
	Context context;
	boolean isEdit;
	ImageLoaderHelper helper = new ImageLoaderHelper();
	
	public PlayerListAdapter(Context context,List<PlayerInfo> datas) {
		this.context = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null; callers read players from the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_player_list, null);
			holder.img = (ImageView)convertView.findViewById(R.id.player_item_img);
			holder.text = (TextView)convertView.findViewById(R.id.player_item_text);
			holder.del = (ImageView)convertView.findViewById(R.id.player_item_del);
			holder.position = (TextView)convertView.findViewById(R.id.player_item_position);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PlayerInfo temp = datas.get(position);
		holder.text.setText(temp.name);
		if(isEdit) {
			holder.del.setVisibility(View.VISIBLE);
			// Attached again on each bind so the delete targets the player now shown in this
			// recycled row.
			holder.del.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Throws ClassCastException if the context is not a TeamInfoActivity.
					TeamInfoActivity a = (TeamInfoActivity) context;
					a.deletePlayer(temp);
				}
			});
		} else {
			holder.del.setVisibility(View.GONE);
		}
		final PlayerInfo info = datas.get(position);
		// Joins name and position with two spaces, e.g. name A and position B give "A  B"; a null
		// position shows as "null".
		holder.text.setText(info.name+"  "+info.position);
		helper.loadImage(holder.img, info.icon, R.drawable.enroll_person_default);
		// Runs after the edit branch, so a leader never shows the delete icon, even in edit mode.
		if(info.isTeamLeader) {
			holder.position.setText("队长");
			holder.position.setVisibility(View.VISIBLE);
			holder.del.setVisibility(View.GONE);
		} else {
			holder.position.setVisibility(View.GONE);
		}
		// A new listener on each bind keeps the click tied to the player now in this row.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, PersonInfoActivity.class);
				it.putExtra("playerId", info.id);
				context.startActivity(it);
			}
		});
		return convertView;
	}
	
	/**
	 * Redraws all rows so the delete icons appear or disappear at once.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView img;
		TextView text;
		ImageView del;
		TextView position;
	}
}
