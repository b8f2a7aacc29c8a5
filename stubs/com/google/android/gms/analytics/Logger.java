/*
 * Stand-in for Google Analytics' logger in Play services (see GoogleAnalytics): it logs the level
 * it is set to.
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    public void setLogLevel(int level) {
        // This only logs the level; Play services' logger filters its own messages by it.
        Log.i(GoogleAnalytics.TAG, "logLevel " + level);
    }
}
