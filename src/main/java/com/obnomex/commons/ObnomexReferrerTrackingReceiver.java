/*
 * Saves the referrer extra of the install-referrer broadcast, URL-decoded as UTF-8, into the
 * preferences that ReferrerHelper.getReferrer() reads. Nothing is written if the action differs,
 * the referrer is missing or empty, or the string holds a malformed escape, so an earlier stored
 * referrer is kept.
 */
package com.obnomex.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ObnomexReferrerTrackingReceiver extends BroadcastReceiver {
	private final static String TAG = "Unity";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive");
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER") == false) {
			Log.d(TAG, "return, not is com.android.vending.INSTALL_REFERRER");
			return;
		}

		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0) {
			Log.d(TAG, "return, referrer == null || referrer.length() == 0");
			return;
		}

		try {
			// Example: a%3Db%26c%3Dd decodes to a=b&c=d. A broken escape such as ab%2 throws
			// IllegalArgumentException.
			referrer = URLDecoder.decode(referrer, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Log.d(TAG, e.getMessage());
			return;
		}

		SharedPreferences preferencias = context.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		Editor editor = preferencias.edit();

		editor.putString(Constants.REFERRER, referrer);
		editor.commit();
		Log.d(TAG, "referrer: " + referrer);
	}
}
