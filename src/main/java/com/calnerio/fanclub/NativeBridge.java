/*
 * Gives the web page, as window.Native, native calls for reminders and the brief, the shift card,
 * speech, voice input, earbud mode, vibration, notification permission, and saving or sharing
 * files. Settings the page passes as JSON are written to Store's preferences first, then the
 * matching receiver reschedules or redraws from the stored copy, so alarms and the card keep
 * working after the page is gone. Calls that need the UI thread are wrapped in small Runnables and
 * posted with runOnUiThread. Several methods do nothing unless the activity is a MainActivity.
 */
package com.calnerio.fanclub;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import java.io.OutputStream;

import org.json.JSONObject;

// Exposed to the web app as window.Native. @JavascriptInterface
// methods run off the main thread, so anything that touches UI or
// WebView is bounced onto it via runOnUiThread.
public class NativeBridge {
    final Activity act;
    NativeBridge(Activity a) { act = a; }

    @JavascriptInterface
    public void scheduleReminder(String json) {
        // Stores first, then schedules from the stored copy; BootReceiver takes the same path
        // after a reboot.
        Store.prefs(act).edit().putString("remind", json).apply();
        ReminderReceiver.schedule(act);
    }

    @JavascriptInterface
    public void cancelReminder() {
        Store.prefs(act).edit().remove("remind").apply();
        ReminderReceiver.schedule(act);
    }

    @JavascriptInterface
    public void print(String name) {
        if (act instanceof MainActivity)
            act.runOnUiThread(new PrintRunnable(act, ((MainActivity) act).web, name == null ? "Fan Club" : name));
    }

    @JavascriptInterface
    public void scheduleBrief(String json) {
        Store.prefs(act).edit().putString("brief", json).apply();
        BriefReceiver.schedule(act);
    }

    @JavascriptInterface
    public void cancelBrief() {
        // schedule() cancels before reading, so with the setting gone no brief alarm remains.
        Store.prefs(act).edit().remove("brief").apply();
        BriefReceiver.schedule(act);
    }

    /**
     * Only the exact string "true" turns the option on; anything else, null included, turns it
     * off.
     */
    @JavascriptInterface
    public void secure(String on) { act.runOnUiThread(new SecureRunnable(act, "true".equals(on))); }

    @JavascriptInterface
    public void listen() {
        if (act instanceof MainActivity) act.runOnUiThread(new ListenRunnable((MainActivity) act));
    }

    @JavascriptInterface
    public void earbud(String on) {
        if (act instanceof MainActivity) act.runOnUiThread(new EarbudRunnable((MainActivity) act, "true".equals(on)));
    }

    @JavascriptInterface
    public void keepAwake(String on) { act.runOnUiThread(new AwakeRunnable(act, "true".equals(on))); }

    // Remembers which calendar day the page logged a shift for.
    @JavascriptInterface
    public void loggedShift(String date) {
        Store.prefs(act).edit().putString("logged", date).apply();
    }

    @JavascriptInterface
    public boolean notificationsAllowed() {
        // On Android 13 and later this checks the runtime permission; earlier versions report the
        // user's app-level notification switch.
        if (Build.VERSION.SDK_INT >= 33)
            return act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        return ((NotificationManager)
            act.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    @JavascriptInterface
    public void requestNotifications() {
        // Shows the permission prompt only on Android 13 and later, and only when permission is
        // not yet granted.
        if (Build.VERSION.SDK_INT >= 33 && !notificationsAllowed())
            act.runOnUiThread(new PermRunnable(act));
    }

    // ── The shift card. The page hands over presets/goal/preference;
    // the receiver then draws and maintains the notification.

    @JavascriptInterface
    public void startCard(String json) {
        // Starts a fresh card with counts and total at zero, in main mode. When there is no
        // presets array, optJSONArray gives null and put drops the key, so price mode then shows
        // no price buttons.
        try {
            JSONObject in = new JSONObject(json);
            JSONObject s = new JSONObject();
            s.put("presets", in.optJSONArray("presets"));
            s.put("goal", in.optDouble("goal", 0));
            s.put("showMoney", in.optBoolean("showMoney", false));
            s.put("pace", in.optBoolean("pace", false));
            s.put("total", 0); s.put("sales", 0); s.put("talked", 0); s.put("keep", 0);
            s.put("mode", "main");
            CardReceiver.save(act, s);
            requestNotifications();
            CardReceiver.post(act, s);
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public void updateCard(String json) {
        try {
            JSONObject s = CardReceiver.state(act); if (s == null) return;
            JSONObject in = new JSONObject(json);
            // Each field falls back to its stored value when absent from the input, so
            // {"total":90} changes only the total. Presets, options and mode are not touched here,
            // and nothing happens if no card is stored.
            s.put("total", in.optDouble("total", s.optDouble("total",0)));
            s.put("goal", in.optDouble("goal", s.optDouble("goal",0)));
            s.put("sales", in.optInt("sales", s.optInt("sales")));
            s.put("talked", in.optInt("talked", s.optInt("talked")));
            s.put("keep", in.optInt("keep", s.optInt("keep")));
            CardReceiver.save(act, s); CardReceiver.post(act, s);
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public void stopCard() {
        // Removing the state makes CardReceiver ignore taps from any card notification still
        // showing.
        Store.prefs(act).edit().remove("card").apply();
        ((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Notify.ID_CARD);
    }

    @JavascriptInterface
    public boolean cardRunning() { return Store.prefs(act).getString("card", null) != null; }

    // Hands the queued entries over to the page.
    @JavascriptInterface
    public String drain() { return Store.drain(act); }

    @JavascriptInterface
    public void vibrate(String ms) {
        try {
            Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
            // Takes the duration in milliseconds as text; a non-numeric value is caught and
            // ignored.
            if (v != null) v.vibrate(Long.parseLong(ms));
        } catch (Exception e) { /* no vibrator / no permission — silent */ }
    }

    @JavascriptInterface
    public void speak(String text, String id) {
        if (act instanceof MainActivity) ((MainActivity) act).speaker().say(text);
    }

    @JavascriptInterface
    public void speakUnit(String text, String id, String rate) {
        if (!(act instanceof MainActivity)) return;
        float r = 1f;
        // An unparsable rate falls back to 1, and the rate is then clamped to 0.5 through 2.5, so
        // "4" speaks at 2.5.
        try { r = Float.parseFloat(rate); } catch (Exception ignored) { }
        ((MainActivity) act).speaker().sayUnit(text, id, Math.max(0.5f, Math.min(2.5f, r)));
    }

    // Shares a packaged playbook PDF; only files under playbooks/ are
    // accepted, and only on Android 10+.
    @TargetApi(Build.VERSION_CODES.Q)
    @JavascriptInterface
    public boolean sharePdf(String file, String title) {
        if (!(act instanceof MainActivity) || Build.VERSION.SDK_INT < 29) return false;
        // The name must be a single segment after playbooks/ ending in .pdf, so
        // "playbooks/a/b.pdf" fails. A true result means the share was posted to the UI thread,
        // not that it has finished.
        if (file == null || !file.matches("playbooks/[A-Za-z0-9_.-]+\\.pdf")) return false;
        act.runOnUiThread(new PdfShare((MainActivity) act, file, title));
        return true;
    }

    @JavascriptInterface
    public void stopSpeak() {
        if (act instanceof MainActivity) ((MainActivity) act).speaker().stop();
    }

    // Saves the given text to Downloads on Android 10+, otherwise offers
    // it through the share sheet.
    @TargetApi(Build.VERSION_CODES.Q)
    @JavascriptInterface
    public void saveFile(String name, String mime, String content) {
        try {
            // On Android 10 and later the text is written as UTF-8 to a new Downloads entry with
            // the given name and type. Earlier versions send it as plain text through a share
            // chooser and ignore mime.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
                Uri u = act.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                try (OutputStream os = act.getContentResolver().openOutputStream(u)) {
                    os.write(content.getBytes("UTF-8"));
                }
            } else {
                Intent s = new Intent(Intent.ACTION_SEND);
                s.setType("text/plain");
                s.putExtra(Intent.EXTRA_SUBJECT, name);
                s.putExtra(Intent.EXTRA_TEXT, content);
                act.startActivity(Intent.createChooser(s, "Save shift totals"));
            }
        } catch (Exception e) { /* nothing to do */ }
    }
}
