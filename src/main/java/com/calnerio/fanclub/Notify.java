/*
 * Builds the app's notifications: channels registers a high-importance reminder channel and a
 * silent low-importance card channel on Android 8+, and builder calls it every time, so a
 * notification never targets a missing channel. openApp and broadcast wrap intents into immutable
 * PendingIntents for content taps and action buttons, and action pairs a title with one of them.
 * Callers pick distinct request codes, because PendingIntents that differ only in extras would
 * otherwise be the same one.
 */
package com.calnerio.fanclub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calnerio.fanclubhost.R;

public class Notify {

  static final String CH_REMIND = "reminder";
  static final String CH_CARD   = "card";
  /**
   * Fixed notification IDs; posting again under the same ID replaces the shown notification rather
   * than adding a second one.
   */
  static final int ID_REMIND = 41;
  static final int ID_CARD   = 42;

  // create the channels (safe to call repeatedly)
  static void channels(Context ctx) {
    // Channels exist only from API 26; older versions ignore the channel ID.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    NotificationChannel r = new NotificationChannel(CH_REMIND, "Closing-time reminder",
        NotificationManager.IMPORTANCE_HIGH);
    r.setDescription("\"Did you work tonight?\" on your work nights");
    r.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(r);
    NotificationChannel c = new NotificationChannel(CH_CARD, "In-shift card",
        NotificationManager.IMPORTANCE_LOW);
    c.setDescription("Sale, Talked and Keep buttons during a shift");
    c.setSound(null, null);
    c.enableVibration(false);
    nm.createNotificationChannel(c);
  }

  static Notification.Builder builder(Context ctx, String channel) {
    channels(ctx);
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, channel);
    else b = new Notification.Builder(ctx);
    b.setSmallIcon(R.drawable.ic_stat).setColor(0xFFE9B949);
    return b;
  }

  // PendingIntent that opens the app (optionally routed to a tab + date)
  static PendingIntent openApp(Context ctx, int req, String open, String date) {
    Intent i = new Intent(ctx, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    if (open != null) i.putExtra("open", open);
    if (date != null) i.putExtra("date", date);
    // FLAG_UPDATE_CURRENT swaps in the new extras when a matching PendingIntent already exists;
    // FLAG_IMMUTABLE is required from API 31.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(ctx, req, i, flags);
  }

  // PendingIntent that fires a broadcast (notification action button)
  static PendingIntent broadcast(Context ctx, Class<?> cls, int req, String action, String extra) {
    Intent i = new Intent(ctx, cls);
    i.setAction(action);
    // Receivers read this value back under the key "x".
    if (extra != null) i.putExtra("x", extra);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getBroadcast(ctx, req, i, flags);
  }

  static Notification.Action action(String title, PendingIntent pi) {
    return new Notification.Action.Builder(R.drawable.ic_stat, title, pi).build();
  }
}
