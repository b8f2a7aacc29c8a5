/*
 * Receives the broadcast whose action is the package name plus .LOGGING and passes its level extra
 * to the Unity object LoggingEventManager as a LogLevel message. The action string is built from
 * the context given to the constructor, and LoggingActivityProxy registers a filter for that same
 * string.
 */
package com.obnomex.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LoggingConfigReceiver extends BroadcastReceiver {

    private final static String EVENT_MANAGER = "LoggingEventManager";
    private final static String TAG = "Unity";
    private final static String FILTER = ".LOGGING";
    private String intentFilter;

    public String getIntentFilter() {
        return intentFilter;
    }

    public LoggingConfigReceiver(Context context) {
        intentFilter = context.getPackageName() + FILTER;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Receive Configuration intent: " + intent.getAction());

        // Any intent with another action is logged and dropped before its extras are read.
        if (!intent.getAction().equals(intentFilter)) {
            Log.d(TAG, "Ignoring not supported intent. Expected " + intentFilter);
            return;
        }

        Log.d(TAG, "Receive Configuration Logging intent");

        String level = intent.getStringExtra("level");
        // A missing or empty level sends no message.
        if (level != null && level.length() > 0) {
            Log.d(TAG, "Received logging level " +level);
            callMethod("LogLevel", level);
        }
    }

    private void callMethod(String methodName, String message) {
        // UnitySendMessage delivers the string to the named method on the named game object in the
        // Unity scene.
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, methodName, message);
    }

}
