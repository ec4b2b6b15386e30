/*
 * Drives the alarm features only through the page's "Native" bridge, then reads the booked alarms
 * and posted notifications back from Robolectric shadows. A test fires an alarm by sending its
 * PendingIntent and idling the main looper, so the receiver has run before the asserts. Expected
 * days and trigger times come from the real clock at run time, so the tests hold on any weekday.
 */
package com.calnerio.fanclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

// The closing-time reminder, the pre-shift brief, and both coming back after a reboot.
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    MainActivity act;
    NativeBridge bridge;
    AlarmManager am;
    NotificationManager nm;

    @Before public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the object the activity registered under "Native", so these calls are the same
        // ones the page's JavaScript makes.
        bridge = (NativeBridge) shadowOf(act.web).getJavascriptInterface("Native");
        am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }

    /**
     * Weekday of the day `ahead` days from now, 0 for Sunday to 6 for Saturday, because Calendar
     * counts Sunday as 1; a Wednesday gives 4 - 1 = 3.
     */
    static int dayOfWeek(int ahead) {
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DATE, ahead);
        return d.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Trigger time in whole seconds for tomorrow at h:m:00; seconds are compared because
     * Calendar.getInstance leaves milliseconds set.
     */
    static long tomorrowAt(int h, int m) {
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DATE, 1);
        d.set(Calendar.HOUR_OF_DAY, h); d.set(Calendar.MINUTE, m); d.set(Calendar.SECOND, 0);
        return d.getTimeInMillis() / 1000;
    }

    /**
     * send() only queues the broadcast; idling the main looper runs the receiver before the caller
     * asserts.
     */
    static void fire(PendingIntent pi) throws Exception {
        pi.send();
        ShadowLooper.idleMainLooper();
    }

    @Test public void reminderFiresAfterCloseAndAsksAboutTheShift() throws Exception {
        // Tonight is a work night closing at 02:00, so the reminder fires tomorrow at 02:15.
        bridge.scheduleReminder("{\"days\":[" + dayOfWeek(0) + "],\"time\":\"02:00\"}");
        assertEquals(1, alarms().size());
        assertEquals(tomorrowAt(2, 15), alarms().get(0).getTriggerAtMs() / 1000);

        fire(alarms().get(0).operation);
        Notification n = shadowOf(nm).getNotification(Notify.ID_REMIND);
        assertEquals("Did you work tonight? Tap to log it.", shadowOf(n).getContentText());
        assertEquals("Yes, log it", n.actions[0].title);
        assertEquals("Didn't work", n.actions[1].title);
        // The test expects the notification's tap and the later check to carry the same shift date
        // that is computed from now.
        String date = ReminderReceiver.shiftDate(Calendar.getInstance());
        assertEquals("log", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open"));
        assertEquals(date, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("date"));

        fire(n.actions[1].actionIntent);
        assertNull(shadowOf(nm).getNotification(Notify.ID_REMIND));
        // drain() returns the queued JSON, and the first "checks" entry is the answer just tapped.
        JSONObject check = new JSONObject(bridge.drain()).getJSONArray("checks").getJSONObject(0);
        assertEquals(date, check.getString("date"));
        assertEquals(false, check.getBoolean("worked"));
    }

    @Test public void reminderSkipsLoggedShiftAndBadOrCancelledSettings() throws Exception {
        // All seven days and no time still books an alarm, unlike the time-only setting below.
        bridge.scheduleReminder("{\"days\":[0,1,2,3,4,5,6]}");
        bridge.loggedShift(ReminderReceiver.shiftDate(Calendar.getInstance()));
        fire(alarms().get(0).operation);
        assertNull(shadowOf(nm).getNotification(Notify.ID_REMIND));
        // After the skipped delivery one alarm is still booked, so a logged shift silences only
        // that night, not the schedule.
        assertEquals(1, alarms().size());

        bridge.cancelReminder();
        assertTrue(alarms().isEmpty());
        // A time with no days is refused and nothing is booked.
        bridge.scheduleReminder("{\"time\":\"02:00\"}");
        assertTrue(alarms().isEmpty());
    }

    @Test public void briefFiresAtChosenTimeOpensBriefAndRearms() throws Exception {
        bridge.scheduleBrief("{\"days\":[" + dayOfWeek(1) + "],\"time\":\"07:30\"}");
        assertEquals(1, alarms().size());
        assertEquals(tomorrowAt(7, 30), alarms().get(0).getTriggerAtMs() / 1000);

        // A fired alarm is gone; the delivery books the next one.
        PendingIntent pi = alarms().get(0).operation;
        // Without this cancel the first alarm would still be listed, and the count of one below
        // could pass even if nothing had been rebooked.
        am.cancel(pi);
        fire(pi);
        Notification n = shadowOf(nm).getNotification(BriefReceiver.ID_BRIEF);
        assertEquals("Your pre-shift brief is ready.", shadowOf(n).getContentText());
        assertEquals("brief", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open"));
        assertEquals(1, alarms().size());

        bridge.cancelBrief();
        assertTrue(alarms().isEmpty());
    }

    @Test public void bootRearmsBothAlarms() {
        bridge.scheduleReminder("{\"days\":[1,5],\"time\":\"02:00\"}");
        bridge.scheduleBrief("{\"days\":[5],\"time\":\"18:00\"}");
        // Clearing every alarm matches what a reboot leaves behind, so both alarms counted after
        // the boot broadcast must come from its receiver.
        for (ScheduledAlarm a : alarms()) am.cancel(a.operation);
        assertTrue(alarms().isEmpty());

        // The broadcast is limited to this package so it reaches the app's own receiver.
        act.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(act.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, alarms().size());
    }
}
