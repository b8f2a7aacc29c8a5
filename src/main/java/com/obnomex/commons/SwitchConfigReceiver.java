/*
 * Turns broadcasts whose action is the package name plus .SWITCH into messages to the Unity object
 * SwitchEventManager. One intent can carry several of the extras set, unset, del, dump and
 * dump-all. Each extra present becomes its own message, sent in that fixed order, so a set message
 * is always delivered before unset or delete from the same broadcast.
 */
package com.obnomex.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SwitchConfigReceiver extends BroadcastReceiver {
    private final static String TAG = "Unity";
    private final static String FILTER = ".SWITCH";
    private final static String EVENT_MANAGER = "SwitchEventManager";
    private String intentFilter;

    public String getIntentFilter() {
        return intentFilter;
    }

    public SwitchConfigReceiver(Context context) {
        intentFilter = context.getPackageName() + FILTER;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Receive Configuration intent: " + intent.getAction());
        // Any broadcast with another action is logged and dropped before any extra is read.
        if (!intent.getAction().equals(intentFilter)) {
            Log.d(TAG, "Ignoring not supported intent. Expected " + intentFilter);
            return;
        } else {
            Log.d(TAG, "Processing Configuration Switches...");
            // Example: an intent with set=a and del=b sends SetSwitches with a, then
            // DeleteSwitches with b, and nothing for the absent extras.
            String set = intent.getStringExtra("set");
            if (set != null && set.length() > 0) {
                Log.d(TAG, "Received set switches " + set);
                callMethod("SetSwitches", set);
            }
            String unset = intent.getStringExtra("unset");
            if (unset != null && unset.length() > 0) {
                Log.d(TAG, "Received unset switches " + unset);
                callMethod("UnsetSwitches", unset);
            }
            String delete = intent.getStringExtra("del");
            if (delete != null && delete.length() > 0) {
                Log.d(TAG, "Received delete switches " + delete);
                callMethod("DeleteSwitches", delete);
            }
            String dump = intent.getStringExtra("dump");
            if (dump != null && dump.length() > 0) {
                Log.d(TAG, "Received dump switches " + dump);
                callMethod("DumpSwitches", dump);
            }
            String dumpall = intent.getStringExtra("dump-all");
            // Unlike the other extras, dump-all only has to be present. Even an empty value
            // triggers DumpAllSwitches, which is always sent with an empty message.
            if (dumpall != null) {
                Log.d(TAG, "Received dump-all switches ");
                callMethod("DumpAllSwitches", "");
            }
            Log.d(TAG, "Processing Configuration Switches completed");
        }
    }

    private void callMethod(String methodName, String message) {
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, methodName, message);
    }
}
