/*
 * Forwards analytics hits from static calls to one Google Analytics tracker that is created
 * lazily. Each send method builds a hit and copies every stored custom dimension into it. It then
 * sends the hit through getTracker(), which creates the tracker on first use from the
 * google_analytics XML resource of the current Unity activity. Dimensions live in one static map
 * that all sends share until changeUser() replaces it. onResume() takes a referrer query parameter
 * from the launch intent, hands it to the tracker and stores it for ReferrerHelper.
 */
package com.obnomex.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ExceptionBuilder;
import com.google.android.gms.analytics.HitBuilders.ItemBuilder;
import com.google.android.gms.analytics.HitBuilders.TimingBuilder;
import com.google.android.gms.analytics.HitBuilders.TransactionBuilder;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.player.UnityPlayer;

public class GoogleAnalyticsTracker {

	private static final String TAG = "Unity";

	/**
	 * Holds custom dimension values keyed by dimension index. SparseArray iterates in ascending
	 * key order, so every hit receives its dimensions in index order.
	 */
	private static SparseArray<String> dimensions = new SparseArray<String>();

	/**
	 * Created once and reused. It stays null while the resource lookup fails, so the lookup is
	 * retried on the next call.
	 */
	private static Tracker tracker;

	private static Tracker getTracker() {
		Activity context = UnityPlayer.currentActivity;

		if (tracker == null) {
			int gaId_res;

			gaId_res = context.getResources().getIdentifier("google_analytics", "xml",
					context.getPackageName());

			// getIdentifier returns 0 when no such resource exists, and then no tracker is
			// created.
			if (gaId_res == 0) {
				Log.e(TAG, "Error getting ga_trackingId. Resource not found");
				return null;
			}
			GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
			tracker = ga.newTracker(gaId_res);
		}
		return tracker;
	}

	public static void setDebug(boolean val) {
		Activity activity = UnityPlayer.currentActivity;
		GoogleAnalytics.getInstance(activity).setDryRun(val);
		// Dry run keeps hits from reaching the service. The logger turns verbose along with it so
		// each hit shows up in logs, and it drops back to warnings when debug is turned off.
		GoogleAnalytics.getInstance(activity).getLogger().setLogLevel(val ? Logger.LogLevel.VERBOSE : Logger.LogLevel.WARNING);
	}

	public static void sendEvent(String category, String action, String label, long value) {
		EventBuilder builder =
			new EventBuilder().setCategory(category).setAction(action).setLabel(label)
				.setValue(value);

		for (int i = 0; i < dimensions.size(); i++) {
			int key = dimensions.keyAt(i);
			String dimensionValue = dimensions.valueAt(i);
			builder.setCustomDimension(key, dimensionValue);
		}
		getTracker().send(builder.build());
	}

	public static void sendView(String name) {
		AppViewBuilder builder = new AppViewBuilder();
		for (int i = 0; i < dimensions.size(); i++) {
			int key = dimensions.keyAt(i);
			String dimensionValue = dimensions.valueAt(i);
			builder.setCustomDimension(key, dimensionValue);
		}

		// The screen name is set on the tracker rather than on the hit, so later hits of any type
		// carry it until another view replaces it.
		getTracker().setScreenName(name);
		getTracker().send(builder.build());
	}

	public static void sendException(String description, boolean isFatal) {
		ExceptionBuilder builder =
			new ExceptionBuilder().setDescription(description).setFatal(isFatal);

		for (int i = 0; i < dimensions.size(); i++) {
			int key = dimensions.keyAt(i);
			String dimensionValue = dimensions.valueAt(i);
			builder.setCustomDimension(key, dimensionValue);
		}

		getTracker().send(builder.build());
	}

	public static void sendTiming(String category, long intervalInMilliseconds, String name,
		String label) {
		TimingBuilder builder = new TimingBuilder().setCategory(category)
			.setValue(intervalInMilliseconds).setVariable(name).setLabel(label);

		for (int i = 0; i < dimensions.size(); i++) {
			int key = dimensions.keyAt(i);
			String dimensionValue = dimensions.valueAt(i);
			builder.setCustomDimension(key, dimensionValue);
		}
		getTracker().send(builder.build());
	}

	public static void sendTransaction(String transactionId, String affiliation,
		String productId, String productName, long price, String currencyCode, String pCategory) {
		// price arrives in micro-units
		double decimalPrice = price / 1000000d;
		// Example: a price of 2990000 gives decimalPrice 2.99. That value is used both as the
		// transaction revenue and as the single item's price, so the revenue equals one unit of
		// the item.
		TransactionBuilder tBuilder = new TransactionBuilder()
			.setTransactionId(transactionId)
			.setAffiliation(affiliation)
			.setRevenue(decimalPrice)
			.setCurrencyCode(currencyCode);

		ItemBuilder iBuilder = new ItemBuilder()
			.setTransactionId(transactionId)
			.setName(productName)
			.setSku(productId)
			.setPrice(decimalPrice)
			.setCurrencyCode(currencyCode);

		for (int i = 0; i < dimensions.size(); i++) {
			int key = dimensions.keyAt(i);
			String dimensionValue = dimensions.valueAt(i);
			tBuilder.setCustomDimension(key, dimensionValue);
			iBuilder.setCustomDimension(key, dimensionValue);
		}

		getTracker().send(tBuilder.build());
		getTracker().send(iBuilder.build());
	}

	public static void setCustomDimension(int index, String value) {
		dimensions.put(index, value);
	}

	public static void changeUser() {
		// Replaces the map instead of clearing it, which drops every dimension set for the
		// previous user. The uid already set on the tracker is left unchanged.
		dimensions = new SparseArray<String>();
	}

	public static void setUserId(long ml_user_id) {
		Tracker t = getTracker();
		t.set("&uid", Long.valueOf(ml_user_id).toString());

	}

	public static void onResume() {
		Activity context = UnityPlayer.currentActivity;
		// Stays empty when the launch intent has no data URI. getQueryParameter can still yield
		// null when the URI has no referrer parameter.
		String referrer = "";
		try {
			Intent intent = context.getIntent();
			Uri data = intent.getData();
			if (data != null) {
				referrer = data.getQueryParameter("referrer");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting referrer", e);
		}
		if (referrer != null && referrer.length() > 0) {
			getTracker().setReferrer(referrer);
		}

		// Written on every resume, so a launch without a referrer overwrites the value stored from
		// an earlier launch.
		SharedPreferences preferencias =
			context.getSharedPreferences(Constants.DATA, Context.MODE_PRIVATE);
		Editor editor = preferencias.edit();

		editor.putString(Constants.REFERRER_ACTIVITY, referrer);
		editor.commit();
	}
}
