/*
 * Schedules local notifications through AlarmManager, with each alarm firing a broadcast to
 * LocalNotificationBroadcastReceiver that carries every notification field as an extra, and
 * createLocalNotification turns those same fields into a posted notification. A counter kept in
 * the app's private SharedPreferences gives each scheduled alarm its own PendingIntent request
 * code. cancelAllLocalNotifications walks codes 0 to counter-1 to cancel those alarms, then resets
 * the counter to 0. Failures are logged under the tag "Unity" and never thrown to the caller.
 */
package com.obnomex.commons.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.obnomex.commons.ObnomexPlayerProxyActivity;

import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;

public class LocalNotificationManager {
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	protected static LocalNotificationManager instance;
	
	protected Random random = new Random();
	
	public static LocalNotificationManager getInstance() {
		if (instance == null) {
			instance = new LocalNotificationManager();
		}
		return instance;
	}

	private LocalNotificationManager() {	
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * The next unused request code; it is 0 on first run or after cancelAllLocalNotifications
	 * resets it.
	 */
	private int getRequestCode(Context context) {
		return getPreferences(context).getInt("notification.requestCode", 0);
	}

	private void setRequestCode(Context context,int requestCode) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putInt("notification.requestCode", requestCode);
		// commit writes synchronously, so the updated counter is stored before the method returns.
		editor.commit();
	}
	
	/**
	 * time is wall-clock epoch milliseconds, because the alarm uses RTC_WAKEUP, which also wakes
	 * the device to deliver it.
	 */
	public void scheduleLocalNotification(long time, String title, String message, String ticker, String imageName, String soundName, String payload, int badge) {
		try {
			Context context = UnityPlayer.currentActivity.getBaseContext();
			
			Intent intent = new Intent(context, LocalNotificationBroadcastReceiver.class);
			intent.putExtra("time", time);
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			intent.putExtra("ticker", ticker);
			intent.putExtra("imageName", imageName);
			intent.putExtra("soundName", soundName);
			intent.putExtra("payload", payload);
			intent.putExtra("badge", badge);
			
			// A distinct request code per call stops alarms from matching each other, since
			// intents that differ only in extras count as equal; FLAG_CANCEL_CURRENT replaces any
			// earlier PendingIntent with the same code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(context) , intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			
			// The counter advances only after the alarm is set, so a failure earlier in the method
			// leaves it unchanged. For example, after three schedules codes 0, 1 and 2 are in use
			// and the counter is 3.
			setRequestCode(context,getRequestCode(context)+1);
			
		} catch (Exception e) {
			Log.e("Unity","Error scheduling local notification", e);
		}
	}
	
	/**
	 * Removes notifications already on screen; alarms that have not fired yet stay scheduled.
	 */
	public void clearLocalNotifications() {
		try
		{
			NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} catch (Exception e) {
			Log.e("Unity", "Error clearing local notifications", e);
		}
	}
	
	public void cancelAllLocalNotifications() {
		try
		{
			Context context = UnityPlayer.currentActivity.getBaseContext();
			
			// No extras are needed, because PendingIntent matching ignores extras, so the
			// component plus the request code is enough to match each scheduled alarm.
			Intent intent = new Intent(context, LocalNotificationBroadcastReceiver.class);
			
			AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			
			int requestCode = getRequestCode(context);
			
			// Request codes in use go from 0 to requestCode - 1 (none when requestCode is 0)
			for (int i = 0; i < requestCode; i++) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.cancel(pendingIntent);
			}
			
			// The next schedule starts again at code 0.
			setRequestCode(context,0);
		
		} catch (Exception e) {
			Log.e("Unity", "Error canceling all local notifications", e);
		}
	}
	
	public void createLocalNotification(Context context, long time, String title, String message, String ticker, String imageName, String soundName, String payload, int badge) {
		try
		{
			/*
			 * Create the notification intent
			 */
			Intent intent = new Intent(context, ObnomexPlayerProxyActivity.class);
			// Tracking data is added only when a payload is given and parses as JSON; if that
			// fails, the error is logged and the notification is still posted without data.
			if (payload != null)
			{
				try {
					/*
					 * Add tracking in the Uri
					 */
					JSONObject jsonObject = new JSONObject(payload);
					// optString gives "" when the key is missing, which leaves the campaign empty.
					// For example, {"notificationCategory":"daily"} gives the referrer
					// utm_source=notification&utm_campaign=daily, which is then URL-encoded.
					String notificationCategory = jsonObject.optString("notificationCategory");
					String referrer = "utm_source=notification&utm_campaign="+notificationCategory;
					String encodedReferrer = URLEncoder.encode(referrer, "UTF-8");
					String uri = "http://link.example/details?id="+context.getPackageName()+"&referrer="+encodedReferrer;
					Uri uritracking = Uri.parse(uri);
					intent.setData(uritracking);
				}
				catch (Exception e) {
					Log.e("Unity", "Error adding tracking data to notification", e);
				}
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
			// replaces its extras, rather than creating a new one each time.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Prefers the drawable ic_stat_notify_local and falls back to app_icon; if neither
			// exists, no small icon is set.
			int smallIcon = getIcon(context,"ic_stat_notify_local","app_icon");
			// A null or unknown imageName gives 0, so the large icon is skipped.
			int largeIcon = getIcon(context,imageName);
			Uri soundUri = GetSound(context,soundName);
			
			/*
			 * Time for creating the notification...
			 */
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(pendingIntent);
			builder.setNumber(badge);
			builder.setWhen(time);
			builder.setAutoCancel(true);
			
			/*
			 * Set Title
			 */
			if(title != null)
				builder.setContentTitle(title);
			
			/*
			 * Set Message
			 */
			if(message != null)
				builder.setContentText(message);

			/*
			 * Set Ticker
			 */
			if(ticker != null)
				builder.setTicker(ticker);

			/*
			 * Set SmallIcon
			 */
			if(smallIcon != 0)
				builder.setSmallIcon(smallIcon);

			/*
			 * Set LargeIcon
			 */
			if(largeIcon != 0)
				builder.setLargeIcon(getBitmap(context,largeIcon));
			
			/*
			 * Set Sound
			 */
			if (soundUri != null)
				builder.setSound(soundUri);
			else 
				builder.setDefaults(Notification.DEFAULT_SOUND);
			
			/*
			 * Create, NotificationManager...
			 */
			Notification notification = builder.getNotification();
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// The fixed id 1 means each newly posted notification replaces the one shown before
			// it.
			notificationManager.notify(1,notification);
		} catch (Exception e) {
			Log.e("Unity", "Error creating local notification", e);
		}
	}

	
	/**
	 * Returns the id of the first drawable found, trying the names in order and skipping nulls;
	 * returns 0 when none is found.
	 */
	private int getIcon(Context context, String ... filenames) {
		Resources resources           = context.getResources();
		String    resourcesAppName    = context.getPackageName();
		for (String filename : filenames) {
			if(filename != null) {
				int resourceId = resources.getIdentifier(filename, "drawable", resourcesAppName);
				if (resourceId != 0) {
					return resourceId;
				}
			}
		}
		return 0;
	}
	
	private Bitmap getBitmap(Context context, int resourceId) {
		Resources resources           = context.getResources();
		return BitmapFactory.decodeResource(resources, resourceId);
	}

	/**
	 * Looks up a raw resource by its name without extension and builds an android.resource URI
	 * from the package and numeric id; it returns null when there is no name or no match, so the
	 * caller falls back to the default sound.
	 */
	private Uri GetSound(Context context, String filename)
	{
		if (filename != null)
		{
        	Resources resources        	   = context.getResources();
            String    resourcesAppName     = context.getPackageName();
            int       resourceId           = 0;
        	
        	// Sound stored as a raw resource (raw/sound.xxx)
            resourceId = resources.getIdentifier(filename, "raw", resourcesAppName);
            if (resourceId != 0)  {
            	String resource = "android.resource://"+resourcesAppName+"/"+resourceId;
            	
            	try
            	{
	            	return Uri.parse(resource);
            	}
            	catch (Exception urie)
            	{
            		// Can't parse Uri from resource path
            	}
            }
        }
		
		return null;
	}
}
