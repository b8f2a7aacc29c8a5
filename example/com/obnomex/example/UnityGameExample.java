/*
 * Acts as Unity for a hand run of the native side. It launches the game's main activity, sends it
 * the LOGGING and SWITCH broadcasts, and calls AndroidAccess the way the C# code would. It also
 * answers the storage permission request, then prints every message that ended up going to the
 * game.
 */
package com.obnomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obnomex.commons.AndroidAccess;
import com.obnomex.commons.ObnomexPlayerProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: starts the game's main activity from the project's manifest under
 * Robolectric, makes a few calls as the game's C# would, and prints every UnitySendMessage.
 * Run: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void play() {
        ObnomexPlayerProxyActivity activity =
                Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup().get();

        // Both action names are the app's package name plus a suffix. The level and switch extras
        // come back as LoggingEventManager and SwitchEventManager messages, and an empty dump-all
        // value still counts.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".LOGGING").putExtra("level", "debug"));
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".SWITCH")
                .putExtra("set", "newShop").putExtra("dump-all", ""));

        AndroidAccess access = new AndroidAccess();
        System.out.println("getVersion: " + access.getVersion());
        System.out.println("getCurrentProfile: " + access.getCurrentProfile());
        System.out.println("requestStoragePermissions: " + access.requestStoragePermissions(true));
        // Request code 1 is the code the storage request uses, so this granted answer is reported
        // to Unity as a requestPermissionsResult message.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Idling the main looper delivers the queued broadcasts and any posted work before the log
        // is read, so nothing is missing from the printout.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Only log lines under the Unity tag that begin with UnitySendMessage are messages for
            // the game; other lines under that tag are skipped.
            if (item.msg.startsWith("UnitySendMessage ")) {
                System.out.println(item.msg);
            }
        }
    }
}
