/*
 * Stand-in for Google Analytics' tracker in Play services (see GoogleAnalytics): it keeps its
 * fields under measurement protocol keys and logs each hit, with those fields, as "send {...}".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setReferrer(String referrer) {
        set("&dr", referrer);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        // The hit is only logged; Play services' tracker queues it and sends it to Google
        // Analytics.
        Log.i(GoogleAnalytics.TAG, "send " + hit);
    }
}
