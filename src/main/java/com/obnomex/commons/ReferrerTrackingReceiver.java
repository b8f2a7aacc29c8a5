/*
 * Forwards one received broadcast to several receivers listed in this receiver's own manifest
 * meta-data. Each meta-data value is a receiver class name. Each class is created with its
 * no-argument constructor, and its onReceive runs synchronously with the same context and intent,
 * one after another.
 */
package com.obnomex.commons;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class ReferrerTrackingReceiver extends BroadcastReceiver {
	private final static String TAG = "Unity";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "on receive");

		try {
			ActivityInfo ai;
			// Looks up this class's own receiver entry, so the list comes from the meta-data
			// declared under it. If the entry or its meta-data is missing, the outer catch logs it
			// and nothing is forwarded.
			ai = context.getPackageManager()
				.getReceiverInfo(new ComponentName(context, this.getClass().getName()),
					PackageManager.GET_META_DATA);

			// every meta-data value names a receiver class that gets the intent forwarded
			Bundle bundle = ai.metaData;
			Set<String> claves = bundle.keySet();
			Iterator<String> it = claves.iterator();

			while (it.hasNext()) {
				String k = it.next();
				String v = bundle.getString(k);
				// A receiver that fails is logged and the next one still gets the intent.
				try {
					Log.i(TAG, "PASSING REFERRER TO... " + v);
					BroadcastReceiver receiver =
						(BroadcastReceiver) Class.forName(v).newInstance();
					receiver.onReceive(context, intent);
					Log.i(TAG, "PASS REFERRER TO... " + v);
				} catch (Exception e) {
					Log.e(TAG, "Error while forwarding onReceive to " + v + ": " + e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while forwarding onReceive: " + e.getMessage());
		}
	}
}
