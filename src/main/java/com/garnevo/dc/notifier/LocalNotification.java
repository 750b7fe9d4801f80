/*
 * Schedules and cancels one-shot local notifications through AlarmManager. Both setters build a
 * broadcast intent for LocalNotificationReceiver with the title, message, id and the current Unity
 * activity's package and class names. scheduleAlarm wraps that intent in a PendingIntent keyed by
 * the id cast to int and sets an RTC_WAKEUP alarm, so scheduling the same id again replaces the
 * earlier alarm. CancelLocalNotification rebuilds a matching PendingIntent from the same action
 * and id. Every method takes its context from UnityPlayer.currentActivity.
 */
package com.garnevo.dc.notifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalNotification
{
	/**
	 * Input pattern for SetLocalNotificationByTime, parsed in the device's default time zone.
	 */
	private static String dateFormat = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The action takes part in PendingIntent matching, so cancelling must set the same action that
	 * createIntent sets.
	 */
	private static String localPushAction = "com.garnevo.dc.notifier.intent.action.LOCALPUSH";
	private static boolean showDebugToast = false;

	public void SetLocalNotificationBySec(long notification_id, String message, String ticker, int delaySecond) {
		Intent intent = createIntent(notification_id, ticker, message);
		if (intent != null) {
			Calendar notificationTime = Calendar.getInstance();
			notificationTime.setTimeInMillis(System.currentTimeMillis());
			// Example: delaySecond 3600 fires one hour after the call; a negative value gives a
			// past time, which AlarmManager triggers right away.
			notificationTime.add(Calendar.SECOND, delaySecond);
			scheduleAlarm(notification_id, intent, notificationTime);
		}
	}

	public void SetLocalNotificationByTime(long notification_id, String message, String ticker, String notificationTimeStr) {
		try {
			if (showDebugToast) {
				Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), "SetLocalNotificationByTime execute : " + notification_id + " | " + notificationTimeStr, Toast.LENGTH_SHORT).show();
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			// A string that does not fit the pattern throws ParseException, caught below, and
			// nothing is scheduled.
			Date notificationTime = sdf.parse(notificationTimeStr);
			Intent intent = createIntent(notification_id, ticker, message);
			if(intent != null) {
				Calendar calNotificationTime = Calendar.getInstance();
				calNotificationTime.setTime(notificationTime);
				scheduleAlarm(notification_id, intent, calNotificationTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public void CancelLocalNotification(long notification_id) {
		// AlarmManagerと対応するPendingIntentをIDをもとに取得
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		if (context != null) {
			Intent intent = new Intent(context, LocalNotificationReceiver.class);
			intent.setAction(localPushAction);
			
			// Extras are ignored when PendingIntents are matched, so this intent, which has only
			// the component and action, addresses the alarm set for the same id.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)notification_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);

			if (showDebugToast) {
				Toast.makeText(context, "CancelLocalNotification execute : " + notification_id, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private Intent createIntent(long notification_id, String title, String message) {
		Intent intent = null;
		
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		if (context != null) {
			String packageName = context.getPackageName();
			// getLocalClassName gives the class name relative to the package; the receiver only
			// logs it.
			String className = UnityPlayer.currentActivity.getLocalClassName();
			intent = new Intent(context, LocalNotificationReceiver.class);
			intent.putExtra("TITLE",title);
			intent.putExtra("MESSAGE",message);
			intent.putExtra("NOTIFICATION_ID",notification_id);
			intent.putExtra("PACKAGE_NAME",packageName);
			intent.putExtra("CLASS_NAME",className);
			if (showDebugToast) {
				Toast.makeText(context, "Set createIntent " + packageName + " : " + className, Toast.LENGTH_SHORT).show();
			}
			intent.setAction(localPushAction);
		}
		
		return intent;
	}
	
	private void scheduleAlarm(long notification_id, Intent intent, Calendar notificationTime) {
		try {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			if(context != null) {
				// The id is narrowed to int, so for example ids 1 and 4294967297 address the same
				// alarm.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)notification_id,  intent, PendingIntent.FLAG_UPDATE_CURRENT); 
				AlarmManager am = (AlarmManager)context.getSystemService(context.ALARM_SERVICE); 
				// RTC_WAKEUP takes wall-clock milliseconds and may wake the device; set() fires
				// once.
				am.set(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), pendingIntent); 
		
				if (showDebugToast) {
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					Toast.makeText(context, "Set LocalNotification execute " + notification_id + " : " + sdf.format(notificationTime.getTime()), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			// Failures are only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
};
