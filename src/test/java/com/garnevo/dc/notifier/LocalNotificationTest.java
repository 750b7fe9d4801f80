/*
 * Checks that LocalNotification schedules RTC_WAKEUP alarms whose pending intents target
 * LocalNotificationReceiver, and that the receiver posts a notification that reopens the game.
 * Each test sets up the game activity before any scheduling call. Alarms are read back through the
 * shadow alarm manager, and the receiver is called directly with the saved intent instead of by
 * firing the alarm.
 */
package com.garnevo.dc.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garnevo.dc.DcUnityPlayerActivity;
import com.garnevo.dreamcompany.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * JUnit creates a new test instance for each test, so every test gets its own
     * LocalNotification and its own set-up activity.
     */
    private final LocalNotification notification = new LocalNotification();

    @Before
    public void setUp() {
        Robolectric.buildActivity(DcUnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Unwraps the PendingIntent of the alarm the shadow reports next and returns the intent saved
     * inside it.
     */
    private Intent scheduledIntent() {
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void bySecondsSchedulesAWakeupAlarmForTheReceiver() {
        long before = System.currentTimeMillis();
        // Arguments are id, message, title and seconds: "Come back" ends up in MESSAGE and "Daily
        // bonus" in TITLE. 60 seconds gives a trigger near before + 60 000 ms, and 2 s of slack
        // covers the test's own run time.
        notification.SetLocalNotificationBySec(5, "Come back", "Daily bonus", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 60_000) < 2_000);
        Intent intent = scheduledIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Daily bonus", intent.getStringExtra("TITLE"));
        assertEquals("Come back", intent.getStringExtra("MESSAGE"));
        assertEquals(5L, intent.getLongExtra("NOTIFICATION_ID", 0));
        // The intent carries the game's package name and activity class name along with the text.
        assertEquals("com.garnevo.dreamcompany", intent.getStringExtra("PACKAGE_NAME"));
        assertEquals("com.garnevo.dc.DcUnityPlayerActivity", intent.getStringExtra("CLASS_NAME"));
    }

    @Test
    public void byTimeParsesTheTimeAndABadStringSchedulesNothing() throws Exception {
        // A date in another layout schedules nothing and throws nothing, so the test goes on.
        notification.SetLocalNotificationByTime(6, "m", "t", "31/12/2030");
        assertEquals(0, alarms.getScheduledAlarms().size());
        notification.SetLocalNotificationByTime(6, "m", "t", "2030-12-31 23:59:00");
        // The accepted layout is yyyy-MM-dd HH:mm:ss, read in the default time zone, and the
        // trigger equals that exact instant.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-12-31 23:59:00").getTime(),
                alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void cancelRemovesTheAlarmOfThatId() {
        notification.SetLocalNotificationBySec(1, "a", "a", 10);
        notification.SetLocalNotificationBySec(2, "b", "b", 10);
        // Cancelling id 1 leaves only the id 2 alarm, so cancellation matches alarms by
        // notification id.
        notification.CancelLocalNotification(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2L, scheduledIntent().getLongExtra("NOTIFICATION_ID", 0));
    }

    @Test
    public void receiverPostsTheNotificationThatOpensTheApp() {
        // Zero seconds still schedules an alarm whose intent can be handed straight to the
        // receiver.
        notification.SetLocalNotificationBySec(9, "Your crops are ready", "Farm", 0);
        new LocalNotificationReceiver().onReceive(app, scheduledIntent());
        // The notification is posted under the same id, 9, that was passed when scheduling.
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
        assertEquals("Farm", shadowOf(posted).getContentTitle());
        assertEquals("Your crops are ready", shadowOf(posted).getContentText());
        assertEquals("dc_channel_id", posted.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, posted.getSmallIcon().getResId());
        // Tapping the notification opens the game activity as a launcher would, with
        // CATEGORY_LAUNCHER.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DcUnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
