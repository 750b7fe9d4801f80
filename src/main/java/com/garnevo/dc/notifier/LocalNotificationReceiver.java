/*
 * Builds and posts the notification when an alarm set by LocalNotification fires. onReceive reads
 * the extras and makes a content intent that launches the app named by PACKAGE_NAME. It picks a
 * small icon, taking the drawable ic_stat_notify looked up through the Unity activity, else the
 * application icon. It posts under NOTIFICATION_ID narrowed to int, so a later alarm with the same
 * id replaces the shown notification. On Android O and later a default-importance channel is
 * registered before posting.
 */
package com.garnevo.dc.notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationReceiver extends BroadcastReceiver {
	private static String logTag = "LocalNotificationReceiver";
	private static String channelId = "dc_channel_id";
	private static String channelName = "DC";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if((context == null)||(intent == null)) {
			return;
		}
		
		String title = intent.getStringExtra("TITLE"); 
		String message = intent.getStringExtra("MESSAGE");
		// A missing id extra defaults to 0.
		Long notification_id = intent.getLongExtra("NOTIFICATION_ID",0);
		String packageName = intent.getStringExtra("PACKAGE_NAME");
		String className = intent.getStringExtra("CLASS_NAME");
	    Log.d(logTag , "intent packageName[" + packageName + "] , className[" + className + "] , notificationId[" + notification_id + "]");

		String appName = "";
		Intent mainIntent = new Intent();
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			try {
				// If the package lookup throws, the label stays empty and mainIntent stays the
				// empty Intent built above.
				appName = (String) pm.getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
				mainIntent = pm.getLaunchIntentForPackage(packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Using the current time as the request code gives each notification its own
		// PendingIntent, so FLAG_CANCEL_CURRENT leaves the content intents of earlier
		// notifications intact.
		PendingIntent pi = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		int id = 0;
		// Without a current Unity activity the lookup is skipped and id stays 0, which selects the
		// app-icon fallback.
		if (UnityPlayer.currentActivity != null) {
			Context unityContext = UnityPlayer.currentActivity.getApplicationContext();
			if (unityContext != null) {
        		Resources resources = unityContext.getResources();
                id = resources.getIdentifier("ic_stat_notify", "drawable", unityContext.getPackageName());
			}
        }
		// getIdentifier returns 0 when no such drawable exists, hence this fallback.
		if (id < 1) {
			Log.d(logTag , "not found ic_stat_notify.png!! replace app icon.");
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = null;
			try {
				info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// If the app's own package info cannot be read, no notification is posted.
				return;
			}
			id = info.icon;
		}
		
        Bitmap smallIcon = null;
        if (id > 0) {
        	// The same resource is decoded as the large icon; decodeResource returns null for a
        	// drawable it cannot decode as a bitmap, which leaves no large icon.
        	smallIcon = BitmapFactory.decodeResource(context.getResources(), id);
        }
        
		try {
			Notification.Builder builder = new Notification.Builder(context)
		    .setTicker(title)
		    .setContentTitle(title)
		    .setContentText(message)
		    .setContentIntent(pi)
			.setAutoCancel(true)
		    .setWhen(System.currentTimeMillis())
		    .setDefaults(Notification.DEFAULT_ALL)
			.setSmallIcon(id)
		    .setLargeIcon(smallIcon);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Channels exist only from API 26; registering the same channel id on every alarm
			// keeps the existing channel rather than adding another.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableLights(true);
				channel.setLightColor(Color.WHITE);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(channel);
				builder.setChannelId(channelId);
			}
			// Any exception from building or posting is logged and the notification is dropped.
			notificationManager.notify(notification_id.intValue(), builder.build());
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(logTag , "error " + e.toString());
		}
	}
}
