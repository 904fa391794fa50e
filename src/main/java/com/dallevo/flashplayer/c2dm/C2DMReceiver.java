/*
 * Handles two C2DM broadcasts. Registration results are reported by toast, and on success the
 * registration id is saved in PreferenceStore. Incoming messages, unless the show_notification
 * preference is off, post a status-bar notification that opens BoardShowActivity for the message's
 * board. They also send an in-process broadcast carrying the same board id.
 */
package com.dallevo.flashplayer.c2dm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dallevo.flashplayer.R;
import com.dallevo.flashplayer.activity.BoardShowActivity;
import pref.PreferenceStore;

public class C2DMReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){
			String registration_id = intent.getStringExtra("registration_id");
			
			// Because of this order, an error extra wins over the other two, and the id is saved
			// only when neither error nor unregistered is present.
			if((intent.getStringExtra("error")) != null) {
	        	Toast.makeText(context, "Registration failed ", Toast.LENGTH_SHORT).show();				
	        } else if(intent.getStringExtra("unregistered") != null) {
	        	Toast.makeText(context, "unregistration done", Toast.LENGTH_SHORT).show();
	        } else if(registration_id != null) {
	        	Toast.makeText(context, "registration complete", Toast.LENGTH_SHORT).show();
	        	// 問題なければregistration_idを保存する
	        	PreferenceStore.putString(context, "registration_id", registration_id);
	        }
	        
		}else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			
			// Both preferences read in this branch default to true, so notifications and vibration
			// stay on until the user turns them off.
			if(PreferenceStore.getBoolean(context, "show_notification", true)){
				String mfrom = intent.getStringExtra("msgFrom");
				String mcontent = intent.getStringExtra("msgContent");
				String msgId = intent.getStringExtra("msgId");

				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// msgId must parse as a decimal int, or parseInt throws before anything is posted.
				// The parent stack makes Back from the board screen go to its declared parent.
				// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces
				// its extras, so tapping opens the latest board.
				PendingIntent content_intent = TaskStackBuilder.create(context)
						.addNextIntentWithParentStack(
		        				new Intent(context, BoardShowActivity.class)
		        				.putExtra("board_id", Integer.parseInt(msgId))
		        				)
		        		.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	
				String ticker = context.getString(R.string.incoming_message) + " : " + mfrom; 
				Notification notification = new Notification(R.drawable.app_icon, ticker, System.currentTimeMillis());
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Notifications need a channel from Android O on, so the "board" channel is
					// created here, on each message, before the builder refers to it.
					notificationManager.createNotificationChannel(new NotificationChannel("board", context.getString(R.string.incoming_message), NotificationManager.IMPORTANCE_DEFAULT));
				}
				notification = new NotificationCompat.Builder(context, "board").setSmallIcon(R.drawable.app_icon).setTicker(ticker)
						.setContentTitle(mfrom).setContentText(mcontent).setContentIntent(content_intent).build();

				if(PreferenceStore.getBoolean(context, "vibrate", true)){
					// The pattern is in milliseconds and alternates waiting and vibrating,
					// starting with a wait: 50 off, 150 on, 50 off, 250 on.
					notification.vibrate = new long[] {50, 150, 50, 250};
				}
	
				// ステータスバー通知を設定する
				notificationManager.notify(R.string.incoming_message, notification);
				
				// ブロードキャストを送信する
				String boardId = intent.getStringExtra("msgId");
				
				LocalBroadcastManager local = LocalBroadcastManager.getInstance(context);            		
				// Only receivers registered through LocalBroadcastManager in this process get this
				// board update.
				Intent updateIntent = new Intent("com.dallevo.flashplayer.ACTION_UPDATE_BOARD_SHOW");
				updateIntent.putExtra("board_id", Integer.parseInt(boardId));
				local.sendBroadcast(updateIntent);
				
			}
            
		}
	}

}
