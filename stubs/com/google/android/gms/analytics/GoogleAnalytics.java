/*
 * Stand-in for Google Analytics in Play services (not served as the code uses them; there is no
 * analytics server here). Trackers take their id from the ga_trackingId entry of an XML resource;
 * hits are logged under the tag "GoogleAnalytics" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(readTrackingId(configResId));
    }

    private String readTrackingId(int configResId) {
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the tracker configuration", e);
        } finally {
            parser.close();
        }
        return null;
    }

    public void setDryRun(boolean dryRun) {
        // This only logs the flag; in Play services, dry run keeps hits from being sent.
        Log.i(TAG, "dryRun " + dryRun);
    }

    public Logger getLogger() {
        return logger;
    }
}
