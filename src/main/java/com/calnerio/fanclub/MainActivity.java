/*
 * Hosts the bundled web app in a full-screen WebView and links it to native features. Native code
 * reaches the page by evaluating calls to window.fcNative with a JSON argument: notification
 * triggers, speech results, earbud presses, and a null call on each resume. The page reaches
 * native code through the NativeBridge object named Native. A notification trigger is held in
 * pending until the page has loaded. The speaker, media session and recognizer are created on
 * first use and released in onDestroy.
 */
package com.calnerio.fanclub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

// The shell: display the offline web app, and connect it to the phone
// for the things a browser cannot do.
public class MainActivity extends Activity {
    // Local hostname the bundled assets are served under.
    static final String HOST = "app.fanclub.local";
    static final String START = "https://" + HOST + "/index.html";

    WebView web;
    /**
     * JSON trigger waiting for delivery, or null; flush() sends it once and clears it.
     */
    String pending;
    Speaker speaker;
    SpeechRecognizer recognizer;
    MediaSession session;

    /**
     * Created on first use, so text-to-speech starts only if the page speaks.
     */
    Speaker speaker() {
        if (speaker == null) speaker = new Speaker(this);
        return speaker;
    }

    @Override protected void onDestroy() {
        if (speaker != null) speaker.shutdown();
        if (session != null) { session.release(); }
        if (recognizer != null) { recognizer.destroy(); }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.parseColor("#15121B"));
        getWindow().setNavigationBarColor(Color.parseColor("#15121B"));
        Notify.channels(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#15121B"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Pages load from the HTTPS START address, and file and content URLs stay blocked.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Fixes text at 100% so the system font size does not rescale the layout.
        s.setTextZoom(100);
        web.addJavascriptInterface(new NativeBridge(this), "Native");
        web.setWebViewClient(new AppWebClient(this, getAssets()));
        setContentView(web);
        // The launch trigger is read before loading, so it waits in pending for pageFinished.
        handle(getIntent());
        web.loadUrl(START);
    }

    void pageFinished() {
        flush();
    }

    /**
     * Picks a content type by suffix only and case-sensitively, so "logo.PNG" falls through to
     * application/octet-stream.
     */
    static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".jpg")) return "image/jpeg";
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        return "application/octet-stream";
    }

    // A notification tap arrives as an intent. Hold it until the page
    // loads, then hand it across — a call before then would be lost.
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handle(i);
        flush();
    }

    /**
     * Builds {"open": ..., "date": ...}, adding date only when present. Removing the extra means
     * that handling the same Intent object again finds nothing.
     */
    void handle(Intent i) {
        if (i == null || i.getStringExtra("open") == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("open", i.getStringExtra("open"));
            if (i.getStringExtra("date") != null) o.put("date", i.getStringExtra("date"));
            pending = o.toString();
        } catch (Exception e) { /* malformed trigger — nothing to do */ }
        i.removeExtra("open");
    }

    void flush() {
        if (pending == null || web == null) return;
        // pending is a JSON object, so it is spliced in as a literal: {"open":"brief"} becomes
        // window.fcNative({"open":"brief"}). Clearing it before posting stops a second flush from
        // sending it twice, and the call runs 600 ms later.
        final String js = "window.fcNative && window.fcNative(" + pending + ")";
        pending = null;
        web.postDelayed(new JsRunnable(web, js), 600);
    }

    // On resume, ask the page to reconcile native state (card state etc.)
    // with the UI.
    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.evaluateJavascript(
            "window.fcNative && window.fcNative(null)", null);
    }

    void earbud(boolean on) {
        if (on) {
            if (session == null) {
                session = new MediaSession(this, "FanClubEarbud");
                session.setCallback(new EarbudCallback(this));
                // Reports a playing state with play and pause actions so the session receives
                // media button presses. It is built once and reused until earbud mode is turned
                // off.
                session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PLAYING,0L,1f).build());
            }
            session.setActive(true);
        } else if (session != null) {
            // Releasing and clearing the session also ends the volume-down capture in onKeyDown.
            session.setActive(false); session.release(); session = null;
        }
    }

    void listen() {
        // Without microphone permission this only asks, with request code 7, and returns.
        // onRequestPermissionsResult just defers to the superclass, so the page must call listen
        // again once permission is granted.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, 7);
            return;
        }
        // When no recognizer exists, an empty heard value is sent to the page.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { heard(""); return; }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new VoiceListener(this));
        }
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for a single free-form result and prefers on-device recognition.
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(i);
    }

    void heard(String text) {
        // A late SpeechRecognizer callback must never crash the activity.
        try {
            if (web != null) web.post(new JsRunnable(web,
                "window.fcNative && window.fcNative({heard:" + JSONObject.quote(text == null ? "" : text) + "})"));
        } catch (Exception ignored) { }
    }

    // Media buttons and the volume key both enter the same page function.
    void earbudPress(String src) {
        // src is placed between single quotes without escaping; the callers in this code pass only
        // "earbud" or "volume".
        if (web != null) web.post(new JsRunnable(web,
            "window.fcNative && window.fcNative({earbud:'"+src+"'})"));
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Volume-down is taken over only while an earbud session exists. Held-key repeats are
        // swallowed without a second press, and the volume does not change.
        if (session != null && code == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (e.getRepeatCount()==0) earbudPress("volume");
            return true;
        }
        return super.onKeyDown(code, e);
    }

    // Android's back button obeys the page's own navigation. The page
    // closes its topmost open surface; otherwise it yields to Android,
    // which moves the app to the background.
    @Override public void onBackPressed() {
        // The page's answer comes back JSON-encoded. BackCallback keeps the app open only when the
        // answer is true, and a page without fcBack yields false.
        web.evaluateJavascript("window.fcBack ? window.fcBack() : false",
            new BackCallback(this));
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
    }
}
