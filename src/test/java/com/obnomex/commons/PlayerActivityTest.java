/*
 * Checks what the player activity does across its lifecycle. Its LOGGING and SWITCH broadcasts are
 * turned into LoggingEventManager and SwitchEventManager messages only while it is resumed. Its
 * resume also sets the immersive fullscreen flags. The controller is kept so tests can pause and
 * resume the same activity.
 */
package com.obnomex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private ActivityController<ObnomexPlayerProxyActivity> controller;
    private ObnomexPlayerProxyActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so its broadcast receivers
        // are live when each test begins.
        controller = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup();
        activity = controller.get();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
    }

    @Test
    public void manifestProxiesGetLifecycleCalls() {
        Intent logging = new Intent("com.obnomex.minifazenda2.LOGGING").putExtra("level", "debug");
        broadcast(logging);
        assertEquals("debug", UnityMessages.last("LoggingEventManager LogLevel"));

        controller.pause();
        // putExtra changes the same intent, so the "error" level sent while paused is carried
        // again after resume. While paused, nothing reaches the game.
        broadcast(logging.putExtra("level", "error"));
        assertEquals("debug", UnityMessages.last("LoggingEventManager LogLevel"));

        controller.resume();
        broadcast(logging);
        assertEquals("error", UnityMessages.last("LoggingEventManager LogLevel"));
    }

    @Test
    public void loggingReceiverIgnoresOtherActions() {
        LoggingConfigReceiver receiver = new LoggingConfigReceiver(activity);
        // A receiver built directly ignores any action other than LOGGING, and also ignores an
        // empty level.
        receiver.onReceive(activity, new Intent("com.obnomex.minifazenda2.SWITCH").putExtra("level", "debug"));
        receiver.onReceive(activity, new Intent("com.obnomex.minifazenda2.LOGGING").putExtra("level", ""));
        assertNull(UnityMessages.last("LoggingEventManager LogLevel"));
    }

    @Test
    public void switchBroadcastSendsEverySwitchMessage() {
        // Each switch extra becomes its own message with the value unchanged. dump-all is sent
        // even though its value is empty.
        broadcast(new Intent("com.obnomex.minifazenda2.SWITCH")
                .putExtra("set", "a,b").putExtra("unset", "c").putExtra("del", "d")
                .putExtra("dump", "e").putExtra("dump-all", ""));
        assertEquals("a,b", UnityMessages.last("SwitchEventManager SetSwitches"));
        assertEquals("c", UnityMessages.last("SwitchEventManager UnsetSwitches"));
        assertEquals("d", UnityMessages.last("SwitchEventManager DeleteSwitches"));
        assertEquals("e", UnityMessages.last("SwitchEventManager DumpSwitches"));
        assertEquals("", UnityMessages.last("SwitchEventManager DumpAllSwitches"));
    }

    @Test
    public void switchBroadcastLeavesOutEmptyValues() {
        // An empty "set" value is left out, while dump-all is sent only when the extra is present;
        // only DeleteSwitches gets through here.
        broadcast(new Intent("com.obnomex.minifazenda2.SWITCH").putExtra("set", "").putExtra("del", "x"));
        assertNull(UnityMessages.last("SwitchEventManager SetSwitches"));
        assertNull(UnityMessages.last("SwitchEventManager DumpAllSwitches"));
        assertEquals("x", UnityMessages.last("SwitchEventManager DeleteSwitches"));
    }

    @Test
    public void resumeMakesTheContentImmersive() {
        // Only the four immersive bits are checked, so other flags on the content view may also be
        // set.
        int flags = activity.findViewById(android.R.id.content).getSystemUiVisibility();
        int expected = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        assertTrue((flags & expected) == expected);
    }
}
