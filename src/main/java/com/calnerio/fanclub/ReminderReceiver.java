/*
 * Drives the after-closing reminder that asks whether the user worked a shift. schedule reads the
 * "remind" preference and arms one exact alarm that is allowed while idle. When it fires,
 * onReceive posts the notification through show unless that shift date already equals the "logged"
 * preference, then calls schedule again because each alarm fires once. The "Didn't work" button
 * comes back here with the shift date, which is queued in Store as a not-worked check before the
 * notification is cleared.
 */
package com.calnerio.fanclub;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {

  static final String FIRE = "com.calnerio.fanclub.REMIND";
  static final String NO   = "com.calnerio.fanclub.REMIND_NO";
  static final int AFTER_CLOSE_MIN = 15;

  @Override public void onReceive(Context ctx, Intent it) {
    String action = it.getAction();
    if (NO.equals(action)) {
      // "Didn't work": queue a not-worked check for that shift date
      try {
        JSONObject c = new JSONObject();
        c.put("date", it.getStringExtra("x"));
        c.put("worked", false);
        c.put("at", Store.nowIso());
        Store.queue(ctx, "q_checks", c);
      } catch (Exception e) {}
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(Notify.ID_REMIND);
      return;
    }
    if (FIRE.equals(action)) {
      Calendar now = Calendar.getInstance();
      String date = shiftDate(now);
      String logged = Store.prefs(ctx).getString("logged", "");
      if (!date.equals(logged)) show(ctx, date);
      schedule(ctx); // ensure the next occurrence is armed
    }
  }

  // the calendar date the current shift belongs to (shifts run past midnight)
  static String shiftDate(Calendar now) {
    Calendar d = (Calendar) now.clone();
    // Before noon counts as the previous day: at 01:30 on a Saturday the shift date is Friday's.
    if (d.get(Calendar.HOUR_OF_DAY) < 12) d.add(Calendar.DATE, -1);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d.getTime());
  }

  static void show(Context ctx, String date) {
    Notification.Builder b = Notify.builder(ctx, Notify.CH_REMIND)
        .setContentTitle("Fan Club")
        .setContentText("Did you work tonight? Tap to log it.")
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setContentIntent(Notify.openApp(ctx, 11, "log", date))
        .addAction(Notify.action("Yes, log it", Notify.openApp(ctx, 12, "log", date)))
        .addAction(Notify.action("Didn't work", Notify.broadcast(ctx, ReminderReceiver.class, 13, NO, date)));
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Notify.ID_REMIND, b.build());
  }

  /**
   * Arm (or re-arm) the alarm for the next work night's closing time + buffer.
   *
   * Reads the "remind" pref; when it is missing the alarm is only cancelled.
   * Shape: { days:[0-6], time:"02:00" }
   */
  static void schedule(Context ctx) {
    try {
      String js = Store.prefs(ctx).getString("remind", null);
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = Notify.broadcast(ctx, ReminderReceiver.class, 10, FIRE, null);
      // Cancelling first, with the same request code and action, drops any earlier alarm, so a
      // removed or unreadable config leaves none armed.
      am.cancel(pi);
      if (js == null) return;

      JSONObject config = new JSONObject(js);
      JSONArray days = config.getJSONArray("days");
      String[] close = config.optString("time", "02:00").split(":");
      int h = Integer.parseInt(close[0]);
      int m = close.length > 1 ? Integer.parseInt(close[1]) : 0;

      // find the soonest upcoming work night, fire at its close time + buffer
      long now = System.currentTimeMillis();
      // Starting at yesterday covers last night's shift when its close falls after midnight today;
      // the ten-day range means a day list holding any value from 0 to 6 finds a match.
      for (int ahead = -1; ahead < 9; ahead++) {
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DATE, ahead);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dow runs from 0 for Sunday to 6
        // for Saturday, matching the days array.
        int dow = d.get(Calendar.DAY_OF_WEEK) - 1;
        boolean isWorkNight = false;
        for (int i = 0; i < days.length(); i++) {
          if (days.getInt(i) == dow) { isWorkNight = true; break; }
        }
        if (!isWorkNight) continue;

        Calendar trig = (Calendar) d.clone();
        // A close hour before noon means the close is the next morning: Friday with time "02:00"
        // fires on Saturday at 02:15.
        if (h < 12) trig.add(Calendar.DATE, 1);
        trig.set(Calendar.HOUR_OF_DAY, h);
        trig.set(Calendar.MINUTE, m);
        trig.set(Calendar.SECOND, 0);
        trig.add(Calendar.MINUTE, AFTER_CLOSE_MIN);
        // A trigger within the next minute is skipped in favour of the next work night.
        if (trig.getTimeInMillis() > now + 60000L) {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig.getTimeInMillis(), pi);
          return;
        }
      }
    } catch (Exception ignored) {}
  }
}
