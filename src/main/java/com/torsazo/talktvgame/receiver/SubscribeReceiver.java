/*
 * Posts a notification on each broadcast saying a booked match time has come. The title is the
 * broadcast's "time" extra plus a Chinese "reservation time is up" phrase. Tapping it opens
 * EnrollMainActivity with the broadcast's matchId and zoneId, and index 1.
 */
package com.torsazo.talktvgame.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.torsazo.talktvgame.activity.EnrollMainActivity;
import com.torsazo.talktvgame.entity.ResData;

public class SubscribeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Notification notification = builder.setContentTitle(intent.getStringExtra("time")+"预约时间到了")
				.setContentText("快去看精彩比赛直播吧")
				.setSmallIcon(ResData.getInstance().getResourceId(context, "ic_notification", 2)).build();
		Intent intent_ = new Intent(context,EnrollMainActivity.class);
		// Missing matchId or zoneId extras default to 0.
		intent_.putExtra("matchId", intent.getIntExtra("matchId", 0));
		intent_.putExtra("index", 1);
		intent_.putExtra("zoneId", intent.getIntExtra("zoneId", 0));
		// Starting an activity from a receiver's non-activity context requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest broadcast's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0, intent_,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		// Assigning rather than OR-ing replaces any flags the builder set.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 123 makes each new notification replace the previous one rather than stack.
		manager.notify(123, notification);
	}

}
