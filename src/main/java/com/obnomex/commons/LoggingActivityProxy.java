/*
 * Static lifecycle hooks that keep a LoggingConfigReceiver registered while the activity is in the
 * foreground. onCreate() must run before the other two, because it builds the receiver and its
 * filter for the package-specific logging action. Each registration in onResume() is undone by the
 * matching onPause().
 */
package com.obnomex.commons;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LoggingActivityProxy {

    private final static String TAG = "Unity";
    private static LoggingConfigReceiver configReceiver;
    private static IntentFilter intentFilter;

    public static void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: create broadcast receiver ");
        configReceiver = new LoggingConfigReceiver(UnityPlayer.currentActivity);
        intentFilter = new IntentFilter(configReceiver.getIntentFilter());
    }

    public static void onResume() {
        Log.d(TAG, "onResume: registering " + configReceiver.getIntentFilter());
        UnityPlayer.currentActivity.registerReceiver(configReceiver, intentFilter);
    }

    public static void onPause() {
        Log.d(TAG, "onPause: unregistering " + configReceiver.getIntentFilter());
        UnityPlayer.currentActivity.unregisterReceiver(configReceiver);
    }
}
