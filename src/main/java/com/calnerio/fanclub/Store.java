/*
 * Keeps app state in the private "fc" preferences, where notification events wait as JSON array
 * strings until the web layer collects them. queue appends one item, and drain returns both queues
 * and resets them to empty. Both methods are synchronized on the class, so an append cannot slip
 * between drain's read and its reset and be lost.
 */
package com.calnerio.fanclub;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("fc", Context.MODE_PRIVATE);
  }

  // append one event to a queue ("q_taps" or "q_checks")
  static synchronized void queue(Context ctx, String key, JSONObject item) {
    try {
      JSONArray a = new JSONArray(prefs(ctx).getString(key, "[]"));
      a.put(item);
      prefs(ctx).edit().putString(key, a.toString()).apply();
    } catch (Exception e) {}
  }

  // hand the web layer the pending queues, then empty them
  static synchronized String drain(Context ctx) {
    try {
      JSONObject r = new JSONObject();
      r.put("taps", new JSONArray(prefs(ctx).getString("q_taps", "[]")));
      r.put("checks", new JSONArray(prefs(ctx).getString("q_checks", "[]")));
      prefs(ctx).edit().putString("q_taps", "[]").putString("q_checks", "[]").apply();
      return r.toString();
    } catch (Exception e) { return "{\"taps\":[],\"checks\":[]}"; }
  }

  // ISO-8601 UTC timestamp now
  static String nowIso() {
    SimpleDateFormat f = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }
}
