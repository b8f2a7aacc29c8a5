/*
 * Checks two things: that install and launch referrers are stored decoded, and that Google
 * Analytics hits carry the right query parameters. Before each test, the tracker singleton is
 * dropped, the user is changed, and the activity is launched from a VIEW link whose referrer
 * parameter is encoded. Each hit is logged under the GoogleAnalytics tag, and the tests read the
 * newest lines back in order.
 */
package com.obnomex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReferrerAndAnalyticsTest {
    private Activity activity;

    @Before
    public void launch() {
        Statics.clear(GoogleAnalyticsTracker.class, "tracker");
        // changeUser also clears custom dimensions, as the transaction check below shows, so no
        // dimension from an earlier test leaks in.
        GoogleAnalyticsTracker.changeUser();
        activity = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/details?referrer=utm_source%3Dmail"))).setup().get();
    }

    private static List<String> analytics() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static String lastHit() {
        List<String> lines = analytics();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void installReferrerAndLaunchReferrerAreStoredAndCleared() {
        // The install referrer is stored decoded: "utm_source%3Dads%26utm_campaign%3Dspring"
        // becomes "utm_source=ads&utm_campaign=spring". The looper is idled so the broadcast is
        // handled before the check.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26utm_campaign%3Dspring"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=ads&utm_campaign=spring", ReferrerHelper.getReferrer());
        assertEquals("utm_source=mail", ReferrerHelper.getActivityReferrer());

        ReferrerHelper.clear();
        assertEquals("", ReferrerHelper.getReferrer());
        assertEquals("", ReferrerHelper.getActivityReferrer());
    }

    @Test
    public void referrerReceiverIgnoresOtherBroadcasts() {
        ObnomexReferrerTrackingReceiver receiver = new ObnomexReferrerTrackingReceiver();
        // A wrong action and an empty referrer both leave the stored install referrer empty.
        receiver.onReceive(activity, new Intent("other").putExtra("referrer", "a"));
        receiver.onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        assertEquals("", ReferrerHelper.getReferrer());
    }

    @Test
    public void hitsCarryTheirValuesAndDimensions() {
        GoogleAnalyticsTracker.setCustomDimension(2, "farmer");
        // The parameters follow the Measurement Protocol names. Dimension 2 appears as cd2 on this
        // hit and on later ones, and the launch referrer is sent as dr.
        GoogleAnalyticsTracker.sendEvent("shop", "buy", "seeds", 3);
        String event = lastHit();
        assertTrue(event, event.contains("&t=event") && event.contains("&ec=shop") && event.contains("&ea=buy")
                && event.contains("&el=seeds") && event.contains("&ev=3") && event.contains("&cd2=farmer")
                && event.contains("&tid=UA-00000000-1") && event.contains("&dr=utm_source=mail"));

        GoogleAnalyticsTracker.sendView("Barn");
        assertTrue(lastHit().contains("&t=screenview") && lastHit().contains("&cd=Barn") && lastHit().contains("&cd2=farmer"));

        // true is sent as exf=1.
        GoogleAnalyticsTracker.sendException("boom", true);
        assertTrue(lastHit().contains("&t=exception") && lastHit().contains("&exd=boom") && lastHit().contains("&exf=1"));

        GoogleAnalyticsTracker.sendTiming("load", 1500, "map", "first");
        assertTrue(lastHit().contains("&utc=load") && lastHit().contains("&utt=1500")
                && lastHit().contains("&utv=map") && lastHit().contains("&utl=first"));

        GoogleAnalyticsTracker.changeUser();
        // The revenue is given in millionths: 1990000 / 1,000,000 gives "1.99". The transaction
        // logs two hits, the transaction and then its item, and the item no longer has cd2 because
        // changeUser came first.
        GoogleAnalyticsTracker.sendTransaction("T1", "store", "gems", "Gems", 1990000, "EUR", "iap");
        List<String> lines = analytics();
        String transaction = lines.get(lines.size() - 2);
        String item = lines.get(lines.size() - 1);
        assertTrue(transaction, transaction.contains("&t=transaction") && transaction.contains("&ti=T1")
                && transaction.contains("&ta=store") && transaction.contains("&tr=1.99") && transaction.contains("&cu=EUR"));
        assertTrue(item, item.contains("&t=item") && item.contains("&ic=gems") && item.contains("&in=Gems")
                && item.contains("&ip=1.99"));
        assertFalse(item.contains("&cd2="));
    }

    @Test
    public void userIdAndDebug() {
        // A numeric user id is sent as uid on later hits.
        GoogleAnalyticsTracker.setUserId(42);
        GoogleAnalyticsTracker.sendView("Home");
        assertTrue(lastHit().contains("&uid=42"));

        // Turning debug on logs the dry-run switch and then log level 0; turning it off logs log
        // level 2.
        GoogleAnalyticsTracker.setDebug(true);
        List<String> lines = analytics();
        assertEquals("dryRun true", lines.get(lines.size() - 2));
        assertEquals("logLevel 0", lines.get(lines.size() - 1));
        GoogleAnalyticsTracker.setDebug(false);
        assertEquals("logLevel 2", lastHit());
    }
}
