/*
 * Turns the alarm intent set up by scheduleLocalNotification back into a notification by handing
 * every extra to LocalNotificationManager.
 */
package com.obnomex.commons.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that scheduleLocalNotification sets and shows its notification.
 */
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing time or badge extra becomes 0, and a missing string extra becomes null, before
		// being passed on.
		LocalNotificationManager.getInstance().createLocalNotification(context,
				intent.getLongExtra("time", 0),
				intent.getStringExtra("title"),
				intent.getStringExtra("message"),
				intent.getStringExtra("ticker"),
				intent.getStringExtra("imageName"),
				intent.getStringExtra("soundName"),
				intent.getStringExtra("payload"),
				intent.getIntExtra("badge", 0));
	}
}
