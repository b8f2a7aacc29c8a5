/*
 * Robolectric tests that drive the LocalNotificationManager singleton through a launched
 * ObnomexPlayerProxyActivity. Each test schedules notifications, checks the alarm recorded by the
 * shadow AlarmManager and the request code kept in the app's private preferences, then fires the
 * alarm and inspects what the shadow NotificationManager received. The activity and both shadows
 * are rebuilt before every test, while the manager comes from getInstance().
 */
package com.obnomex.commons.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obnomex.commons.ObnomexPlayerProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private final LocalNotificationManager manager = LocalNotificationManager.getInstance();

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads the counter the manager stores under notification.requestCode, where -1 means it was
     * never written; it reads 1 after one schedule, 2 after two, and 0 after cancelAll.
     */
    private int requestCode() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getInt("notification.requestCode", -1);
    }

    /**
     * Fires the earliest pending alarm, then idles the main looper so work the alarm posted runs
     * before the notification list is read; get(0) throws if nothing was posted, and it assumes
     * each test shows one notification.
     */
    private Notification fireNext() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return notifications.getAllNotifications().get(0);
    }

    /**
     * getIdentifier returns 0 when the package has no drawable of that name.
     */
    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    @Test
    public void scheduledNotificationAppearsWhenItsAlarmFires() {
        // One minute ahead, so the exact trigger time can be compared with the scheduled alarm.
        long time = System.currentTimeMillis() + 60000;
        manager.scheduleLocalNotification(time, "Harvest", "Crops are ready", "Farm", "app_icon", null,
                "{\"notificationCategory\":\"crops\"}", 3);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(time, alarm.triggerAtTime);
        assertEquals(1, requestCode());

        Notification shown = fireNext();
        assertEquals("Harvest", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Farm", shown.tickerText);
        assertEquals(3, shown.number);
        // The small icon is ic_stat_notify_local even though app_icon was passed; the passed name
        // instead yields the large icon asserted next, which is null for an unknown name.
        assertEquals(drawable("ic_stat_notify_local"), shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());

        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ObnomexPlayerProxyActivity.class.getName(), open.getComponent().getClassName());
        // The payload's notificationCategory crops becomes utm_campaign=crops in the referrer
        // query parameter of the intent's data Uri.
        assertEquals("utm_source=notification&utm_campaign=crops", open.getData().getQueryParameter("referrer"));

        // Clearing removes notifications already shown, not only pending alarms.
        manager.clearLocalNotifications();
        assertEquals(0, notifications.size());
    }

    @Test
    public void withoutPayloadOrKnownImageTheNotificationIsPlain() {
        // A trigger time of 1000 ms after the epoch is long past, yet the alarm is still recorded
        // and fireNext fires it directly.
        manager.scheduleLocalNotification(1000, "Title", null, null, "no_such_image", null, null, 0);
        Notification shown = fireNext();
        assertNull(shown.getLargeIcon());
        Uri data = shadowOf(shown.contentIntent).getSavedIntent().getData();
        // With no JSON payload the open intent carries no data Uri at all, so no referrer is
        // built.
        assertNull(data);
    }

    @Test
    public void cancelAllCancelsEveryAlarmAndResetsTheRequestCode() {
        manager.scheduleLocalNotification(1000, "a", "a", "a", null, null, null, 0);
        // Each schedule adds its own alarm and raises the stored request code by one.
        manager.scheduleLocalNotification(2000, "b", "b", "b", null, null, null, 0);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(2, requestCode());

        manager.cancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Cancelling resets the code to 0, not to the -1 seen when it was never written.
        assertEquals(0, requestCode());
    }
}
