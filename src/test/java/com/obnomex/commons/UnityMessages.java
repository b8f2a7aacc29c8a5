/*
 * Lists the Unity messages logged so far and finds the newest argument sent to one object and
 * method; tests also call sent() only to run pending main-looper work.
 */
package com.obnomex.commons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what the Unity stand-in logged for UnitySendMessage, as "object method argument". */
public class UnityMessages {
    public static List<String> sent() {
        // Idling first lets messages posted to the main looper get logged before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                messages.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return messages;
    }

    public static String last(String objectAndMethod) {
        String found = null;
        for (String message : sent()) {
            if (message.startsWith(objectAndMethod + " ")) {
                // Later matches overwrite earlier ones, so the newest wins; null when nothing
                // matches.
                found = message.substring(objectAndMethod.length() + 1);
            }
        }
        return found;
    }
}
