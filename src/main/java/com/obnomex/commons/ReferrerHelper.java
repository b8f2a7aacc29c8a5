/*
 * Reads and clears the two referrer strings kept in the Constants.DATA preferences. One is the
 * install referrer stored by the install-referrer receiver; the other is the launch-intent
 * referrer stored by GoogleAnalyticsTracker.onResume(). Both getters return an empty string when
 * nothing is stored, and clear() removes both keys in a single commit.
 */
package com.obnomex.commons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.unity3d.player.UnityPlayer;

public class ReferrerHelper {

	public static String getReferrer()
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences preferencias = currentActivity.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		return preferencias.getString(Constants.REFERRER, "");
	}

	public static String getActivityReferrer()
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences preferencias = currentActivity.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		return preferencias.getString(Constants.REFERRER_ACTIVITY, "");
	}

	public static void clear()
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences preferencias = currentActivity.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		Editor editor = preferencias.edit();
		editor.remove(Constants.REFERRER);
		editor.remove(Constants.REFERRER_ACTIVITY);
		editor.commit();
	}
}
