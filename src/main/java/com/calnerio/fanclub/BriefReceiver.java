/*
 * Posts the pre-shift brief notification and keeps at most one future alarm for it. schedule()
 * reads the "brief" settings JSON the page stored and finds the first selected weekday whose set
 * time is still ahead. It then arms a wake-up alarm that broadcasts FIRE back to this receiver.
 * Each firing posts the notification and calls schedule() again, so the alarm chains from one
 * brief to the next.
 */
package com.calnerio.fanclub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

// "Your pre-shift brief is ready" — fixed-time scheduled alarm.
public class BriefReceiver extends BroadcastReceiver {
    /**
     * Action the alarm's broadcast carries; any other action reaching onReceive is ignored.
     */
    static final String FIRE = "com.calnerio.fanclub.BRIEF";
    static final int ID_BRIEF = 43;

    @Override public void onReceive(Context c, Intent i) {
        if (!FIRE.equals(i.getAction())) return;
        Notification.Builder b = Notify.builder(c, Notify.CH_REMIND)
            .setContentTitle("Fan Club")
            .setContentText("Your pre-shift brief is ready.")
            .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(Notify.openApp(c, 14, "brief", null));
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(ID_BRIEF, b.build());
        // Rescheduling here chains to the next selected day, and the 60-second margin in
        // schedule() keeps it from re-arming for the moment that just fired.
        schedule(c);
    }

    // Find the next selected day within the coming days and set the
    // alarm from the brief settings the page stored.
    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = Notify.broadcast(c, BriefReceiver.class, 15, FIRE, null);
            // Cancelling first means a removed or unreadable setting leaves no alarm armed.
            am.cancel(pi);
            String raw = Store.prefs(c).getString("brief", null);
            if (raw == null) return;
            JSONObject brief = new JSONObject(raw);
            JSONArray days = brief.getJSONArray("days");
            String[] hm = brief.optString("time", "20:00").split(":");
            int hh = Integer.parseInt(hm[0]), mm = hm.length > 1 ? Integer.parseInt(hm[1]) : 0;
            long now = System.currentTimeMillis();
            // Nine days reach a full week past today, so a single selected day whose time has
            // already passed today is found again next week. Example: on a Monday at 21:00 with
            // days [1] and time 20:00, today is skipped and the alarm lands on add 7.
            for (int add = 0; add < 9; add++) {
                Calendar when = Calendar.getInstance();
                when.add(Calendar.DATE, add);
                int dow = when.get(Calendar.DAY_OF_WEEK) - 1; // 0=Sun
                boolean on = false;
                for (int n = 0; n < days.length(); n++) if (days.getInt(n) == dow) { on = true; break; }
                if (!on) continue;
                when.set(Calendar.HOUR_OF_DAY, hh);
                when.set(Calendar.MINUTE, mm);
                when.set(Calendar.SECOND, 0);
                if (when.getTimeInMillis() <= now + 60000L) continue;
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
                return;
            }
        } catch (Exception e) { }
    }
}
