/*
 * Feeds a sticky-header list with two sections from one MatchLiveData: rows 0 to liveSize-1 show
 * matches in play, and the rows after them show upcoming matches, offset by liveSize. Tapping a
 * live row opens the player for the match's video path. Each upcoming row carries a bell that
 * toggles a subscription. Subscribed match ids are kept as strings in a per-user preferences file
 * under "preIds". The set is read once in the constructor and held in a field that every row's
 * listener reads and replaces. Each toggle also calls sub, which sets or cancels an alarm that
 * fires SubscribeReceiver shortly before the match begins.
 */
package com.torsazo.talktvgame.adapter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.talktv.widget.StickyListHeadersAdapter;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.MatchInfo;
import com.torsazo.talktvgame.entity.MatchLiveData;
import com.torsazo.talktvgame.entity.PreLiveInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.receiver.SubscribeReceiver;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class LiveAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	private Context context;
	MatchLiveData data;
	ImageLoaderHelper helper = new ImageLoaderHelper();
	/**
	 * The live count is taken once at construction, so later changes to data.liveList don't move
	 * the section boundary that getCount, getView and getHeaderId all use.
	 */
	int liveSize;
	SharedPreferences sp;
	/**
	 * Null until the user's first subscription, because getStringSet is given a null default.
	 */
	Set<String> set;
	@SuppressLint("NewApi")
	public LiveAdapter(Context context,MatchLiveData data){
		this.context = context;
		this.data = data;
		liveSize = data.liveList.size();
		// Preferences are keyed by the current user's id, so each user keeps a separate
		// subscription set; a current user must exist when the adapter is built.
		sp = context.getSharedPreferences("player_"+UserInfo.getCurretnUser().userId,Context.MODE_PRIVATE);	
		set = sp.getStringSet("preIds", null);
	}
	@Override
	public int getCount() {
		return liveSize + data.preLiveList.size();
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
		View view;
		// Example: with 3 live and 4 upcoming matches, positions 0 to 2 are live rows and
		// positions 3 to 6 map to preLiveList indexes 0 to 3.
		if(position < liveSize){
			// A fresh row is inflated on every call, so a recycled view of the other section's
			// layout is never reused.
			view = LayoutInflater.from(context).inflate(R.layout.item_live_match, parent,false);
			ImageView img1 = (ImageView) view.findViewById(R.id.live_item_img1);
			ImageView img2 = (ImageView) view.findViewById(R.id.live_item_img2);
			TextView name1 = (TextView) view.findViewById(R.id.live_item_team1);
			TextView name2 = (TextView) view.findViewById(R.id.live_item_team2);
			TextView score = (TextView) view.findViewById(R.id.live_item_score);
			TextView time = (TextView) view.findViewById(R.id.live_item_time);
			final MatchInfo temp = data.liveList.get(position);
			helper.loadImage(img1,temp.teamIcon1, R.drawable.enroll_team_default);
			helper.loadImage(img2,temp.teamIcon2, R.drawable.enroll_team_default);
			name1.setText(temp.teamName1);
			name2.setText(temp.teamName2);
			score.setText(temp.teamWinCount1+":"+temp.teamWinCount2);
			time.setText(temp.hasBegun);
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// With no video path the click only shows a toast and starts nothing.
					if(TextUtils.isEmpty(temp.videoPath)){
						Toast.makeText(context, "暂无可用直播源", Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = CommonUtils.getPlayerIntent(context, temp.videoPath,
								"", "", "", 1, 0, 0, "", temp.name, "");
						context.startActivity(intent);
					}
				}
			});
		}else{
			view = LayoutInflater.from(context).inflate(R.layout.item_pend_live, parent,false);
			final ImageView ring = (ImageView) view.findViewById(R.id.pend_subscription);
			TextView team1 = (TextView) view.findViewById(R.id.pend_team1);
			TextView team2 = (TextView) view.findViewById(R.id.pend_team2);
			TextView time = (TextView) view.findViewById(R.id.pend_time);
			final PreLiveInfo temp = data.preLiveList.get(position - liveSize);
			team1.setText(temp.teamName1);
			team2.setText(temp.teamName2);
			// For a beginTime in the form yyyy-MM-dd HH:mm:ss, this keeps the text between the
			// first '-' and the last ':', which is MM-dd HH:mm.
			time.setText(temp.beginTime.substring(temp.beginTime.indexOf("-")+1, temp.beginTime.lastIndexOf(":")));
			// The bell state comes from the shared set, so a toggle on one row shows up on rows
			// bound later.
			if(set == null){
				ring.setImageResource(R.drawable.live_unsubscribed);
			}else{
				if(set.contains(temp.matchId+"")){
					ring.setImageResource(R.drawable.live_subscribed);
				}else{
					ring.setImageResource(R.drawable.live_unsubscribed);
				}
			}
			ring.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					if(set != null){
						// A copy is changed: the prefs write nothing for their own instance
						set = new HashSet<String>(set);
						if(set.contains(temp.matchId+"")){
							set.remove(temp.matchId+"");
							ring.setImageResource(R.drawable.live_unsubscribed);
							Toast.makeText(context, "取消预约成功", Toast.LENGTH_SHORT).show();
							sub(false, temp.matchId, temp.beginTime);
						}else{
							set.add(temp.matchId+"");
							ring.setImageResource(R.drawable.live_subscribed);
							Toast.makeText(context, "预约成功", Toast.LENGTH_SHORT).show();
							sub(true, temp.matchId, temp.beginTime);
						}
						// Every toggle writes the changed copy back under "preIds".
						sp.edit().putStringSet("preIds", set).commit();
					}else{
						// First subscription: there is no stored set yet, so a new set holding
						// just this id is saved.
						set = new HashSet<String>();
						set.add(temp.matchId+"");
						sp.edit().putStringSet("preIds", set).commit();
						ring.setImageResource(R.drawable.live_subscribed);
						Toast.makeText(context, "预约成功", Toast.LENGTH_SHORT).show();
						sub(true, temp.matchId, temp.beginTime);
					}
					
				}
			});
		}
		return view;
	}
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.search_column_title_layout,parent,false);
		TextView title = (TextView) view.findViewById(R.id.search_row_title_type);
		// With no live matches every row has header id 0, so the liveSize check is what gives them
		// the upcoming title instead of the live one.
		if(getHeaderId(position) == 0 && liveSize > 0){
			title.setText("正在直播");
		}else{
			title.setText("直播预告");
		}
		view.findViewById(R.id.search_row_title_more).setVisibility(View.GONE);
		return view;
	}
	@Override
	public long getHeaderId(int position) {
		// There are only two header ids: 0 for the live section and liveSize for the upcoming one.
		// They differ whenever liveSize is above 0.
		return position < liveSize ? 0 : liveSize;
	}
	/**
	 * flag true schedules the reminder and false cancels it. time must match yyyy-MM-dd HH:mm:ss,
	 * or the parse throws and is caught, leaving any alarm as it was.
	 */
	public void sub(boolean flag,int matchId,String time){
		Intent intent = new Intent(context, SubscribeReceiver.class);
		intent.putExtra("time", time);
		intent.putExtra("matchId", Constants.MATCHID);
		intent.putExtra("zoneId", context.getSharedPreferences(Constants.PLAYER, Context.MODE_PRIVATE).getInt("zoneId", 0));
		// One alarm per match: the match id is the request code.
		PendingIntent pend = PendingIntent.getBroadcast(context, matchId, intent, 0);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// Going five minutes back and then two forward puts the alarm three minutes before the
			// start, so a match at 20:00:00 rings at 19:57:00.
			calendar.setTimeInMillis(sdf.parse(time).getTime()-5*60*1000);
			calendar.add(Calendar.MINUTE, 2);
			AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if(flag){
				// RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
				manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pend);
			}else{
				manager.cancel(pend);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
