/*
 * Shows team and enrollment messages as rows with a status label, sender name, shortened time,
 * content and an avatar whose default image depends on both the adapter type and the message type.
 * switchEditState turns a selection mode on or off; in that mode a tap flips the message's
 * isSelected flag and redraws. Outside that mode only an adapter built with type 1 reacts to taps:
 * a type 1 or type 2 message is checked against values in the PLAYER preferences, turned into an
 * Intent and passed to the hosting MessageActivity through handleMessage.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.MessageActivity;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MessageInfo;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.List;

public class MessageAdapter extends BaseAdapter{
	Context context;
	List<MessageInfo> data;
	/**
	 * Read by getView and by every click listener, and changed only through switchEditState.
	 */
	boolean isEdit = false;
	/**
	 * Adapter mode: picks the avatar defaults and whether rows open detail screens (only 1 does).
	 */
	int type;
	ImageLoaderHelper helper = new ImageLoaderHelper();
	SharedPreferences sp;
	public MessageAdapter(Context context,List<MessageInfo> data,int type) {
		this.context = context;
		this.data = data;
		this.type = type;
		sp = context.getSharedPreferences(Constants.PLAYER, Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null; callers must read entries from the data list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its ViewHolder as its tag, so findViewById runs only when a row is
		// first inflated.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);
			holder.status = (TextView)convertView.findViewById(R.id.enroll_message_mark);
			holder.name = (TextView)convertView.findViewById(R.id.enroll_message_name);
			holder.range = (TextView)convertView.findViewById(R.id.enroll_message_range);
			holder.img = (ImageView)convertView.findViewById(R.id.enroll_message_img);
			holder.check = (ImageView)convertView.findViewById(R.id.enroll_message_check);
			holder.content = (TextView)convertView.findViewById(R.id.enroll_message_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final MessageInfo info = data.get(position);
		// Final copy so the anonymous listeners below can reach the views bound to this row.
		final ViewHolder holder1 = holder;
		// Types 1 and 2 show a green pass or red fail label; a status other than 0 or 1 leaves the
		// label as it was.
		if(info.type == 1 || info.type == 2) {
			if(info.status == 1) {
				holder.status.setText("通过");
				holder.status.setTextColor(Color.GREEN);
			} else if(info.status == 0) {
				holder.status.setText("未通过");
				holder.status.setTextColor(Color.RED);
			}
		} else if(info.type == 3){
			holder.status.setText("退出");
		} else if(info.type == 4){
			holder.status.setText("解散");
		} else if(info.type == 5 ){
			holder.status.setText("被踢");
		}
		holder.name.setText(info.userName);
		String time = "";
		// Drops the first five characters of the time; strings of five characters or fewer are
		// shown whole.
		if(info.messageTime.length()>5) {
			time = info.messageTime.substring(5);
		} else {
			time = info.messageTime;
		}
		holder.range.setText(time);
		holder.content.setText(info.content);
		// In mode 0, message types 1, 3 and 4 get the team placeholder and the rest the person
		// placeholder; other modes give types 1 and 3 the person placeholder, so a type 2 message
		// shows a person image in mode 0 and a team image in mode 1.
		if(type == 0) {
			if(info.type == 1 || info.type == 3 || info.type == 4) {
				helper.loadImage(holder.img, info.userPhoto, R.drawable.enroll_team_default);
			} else {
				helper.loadImage(holder.img, info.userPhoto, R.drawable.enroll_person_default);
			}
		} else {
			if(info.type == 1 || info.type == 3) {
				helper.loadImage(holder.img, info.userPhoto, R.drawable.enroll_person_default);
			} else {
				helper.loadImage(holder.img, info.userPhoto, R.drawable.enroll_team_default);
			}
		}
		if(isEdit) {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setSelected(info.isSelected);
		} else {
			holder.check.setVisibility(View.GONE);
		}
		// A new listener is set on every bind so it captures this position's message rather than
		// the one the recycled row showed before.
		if(type == 1) {
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isEdit) {
						info.isSelected = !info.isSelected ? true : false;
						holder1.check.setSelected(info.isSelected);
						// Redraws every row so the check icons match the flags in the data list.
						notifyDataSetChanged();
					} else {
						Intent it = new Intent();
						switch (info.type) {
						case 1:
							// When the PLAYER preferences say the team is full, a join request
							// cannot be opened and only a toast is shown.
							if(sp.getBoolean("isFull", false)) {
								Toast.makeText(context, "战队已满员", Toast.LENGTH_SHORT).show();
								return;
							}
							it.setClass(context, PersonInfoActivity.class);
							it.putExtra("playerId", info.playerId);
							it.putExtra("messageId", info.id);
							break;
						case 2:
							// A stored teamId above 0 means the user already has a team, so an
							// invitation is not opened.
							int teamId = context.getSharedPreferences(Constants.PLAYER, Context.MODE_PRIVATE).getInt("teamId", 0);
							if( teamId > 0) {
								Toast.makeText(context, "您已加入战队", Toast.LENGTH_SHORT).show();
								return;
							}
							it.setClass(context, TeamInfoActivity.class);
							it.putExtra("teamId", info.teamId);
							it.putExtra("messageId", info.id);
							break;
						// Quit, disband and kick messages (types 3 to 5) open nothing.
						case 3:
							return;
						case 4:
							return;
						case 5:
							return;
						// Any other type reaches handleMessage with an Intent that has no target
						// class.
						default:
							break;
						}
						// The context must be a MessageActivity, or this cast throws
						// ClassCastException.
						MessageActivity ma = (MessageActivity)context;
						ma.handleMessage(it);
					}
					
				}
			});
		} else {
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isEdit) {
						info.isSelected = !info.isSelected ;
						holder1.check.setSelected(info.isSelected);
						notifyDataSetChanged();
					} 
					
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Redrawing after the flag changes shows or hides the check icons on every visible row.
	 */
	public void switchEditState(boolean isEdit) {
		this.isEdit = isEdit;
		notifyDataSetChanged();
	}

	class ViewHolder {
		ImageView img;
		TextView name;
		TextView status;
		TextView range;
		TextView content;
		ImageView check;
	}

}
