/*
 * Checks how FabricActivityProxy.onCreate starts the kits listed in the manifest metadata. The
 * activity launch before each test already runs onCreate once and logs its first Fabric line.
 * Tests then edit the live metadata bundle and call onCreate again, reading the Fabric log lines,
 * or the exception thrown, to see which kits were started.
 */
package com.obnomex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FabricTest {
    private Bundle metaData;

    @Before
    public void launch() {
        Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup();
        // This is the app's own metadata bundle, not a copy, so changes made in a test are seen by
        // later onCreate calls.
        metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.obnomex.minifazenda2").applicationInfo.metaData;
    }

    /**
     * Index 0 is always the line from launch; each further onCreate appends after it.
     */
    private static List<String> fabric() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fabric")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * fail() throws an AssertionError, which is not a RuntimeException, so a missing exception is
     * not swallowed by the catch.
     */
    private static void expectFailure(String message) {
        try {
            FabricActivityProxy.onCreate(null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.getMessage().contains(message));
        }
    }

    @Test
    public void startInitializesTheManifestKits() {
        assertEquals("with [Crashlytics]", fabric().get(0));
    }

    @Test
    public void noKitsGivesAWarningAndNoCall() {
        // With the kit list removed, a second onCreate logs only a warning, leaving two lines in
        // total.
        metaData.remove("io.fabric.kits");
        FabricActivityProxy.onCreate(null);
        assertEquals("Fabric found no kits to initialize.", fabric().get(1));
        assertEquals(2, fabric().size());
    }

    @Test
    public void kitWithoutItsNameIsSkipped() {
        // "answers" has no unqualified-name entry, so it is skipped with a message, and
        // crashlytics is still started after it.
        metaData.putString("io.fabric.kits", "answers,crashlytics");
        FabricActivityProxy.onCreate(null);
        assertEquals("Could not find kit info for key io.fabric.answers.unqualified", fabric().get(1));
        assertEquals("with [Crashlytics]", fabric().get(2));
    }

    @Test
    public void twitterWithoutKeyAndSecretStops() {
        // When the crashlytics entry names TwitterCore, a Twitter key and secret are required, and
        // startup throws without them.
        metaData.putString("io.fabric.crashlytics.unqualified", "TwitterCore");
        expectFailure("Could not find Twitter key and secret.");
    }

    @Test
    public void aBadKitClassStopsTheWholeList() {
        // A qualified class that is not a kit fails with its class name in the message, and a
        // class that cannot be found fails with "Could not instantiate kits". In both cases only
        // the launch line is logged, so crashlytics, though listed first, is not started again
        // either.
        metaData.putString("io.fabric.kits", "crashlytics,text");
        metaData.putString("io.fabric.text.unqualified", "Text");
        metaData.putString("io.fabric.text.qualified", "java.lang.String");
        expectFailure("java.lang.String");
        metaData.putString("io.fabric.text.qualified", "com.example.Missing");
        expectFailure("Could not instantiate kits");
        assertEquals(1, fabric().size());
    }
}
