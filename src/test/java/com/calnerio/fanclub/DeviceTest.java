/*
 * Runs each bridge call that touches the phone against Robolectric shadows and reads back what
 * reached the system: print jobs, content-resolver writes and deletes, spoken text, permission
 * requests, window flags and vibration. Replies to the page are read as the last JavaScript
 * evaluated after the main looper idles. Two helpers supply what Robolectric lacks: a stream that
 * fails every write and a print-manager shadow that records jobs.
 */
package com.calnerio.fanclub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The bridge's calls on the phone itself: print, files, speech, voice, buttons and window flags.
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    MainActivity act;
    NativeBridge bridge;

    @Before public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (NativeBridge) shadowOf(act.web).getJavascriptInterface("Native");
    }

    /**
     * Idles first so any reply posted to the main looper has been evaluated before it is read.
     */
    String pageGot() {
        ShadowLooper.idleMainLooper();
        return shadowOf(act.web).getLastEvaluatedJavascript();
    }

    // A Downloads entry on a full disk: every write fails.
    static class FullDisk extends OutputStream {
        /**
         * Set by close() so a test can check that the failing stream was still closed.
         */
        boolean closed;
        @Override public void write(int b) throws IOException { throw new IOException("No space left"); }
        @Override public void close() { closed = true; }
    }

    // Robolectric has no print spooler: this records what reaches it.
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * These are static because Robolectric creates the shadow itself, so the test reads the
         * last job from the class.
         */
        static String job;
        static PrintAttributes attrs;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) {
            // Returning no PrintJob is enough, since only the name and attributes are checked.
            job = name; attrs = at; return null;
        }
    }

    @Config(shadows = PrintRecorder.class)
    @Test public void printSendsThePageOnLetterPaper() {
        bridge.print("Shift totals");
        assertEquals("Shift totals", PrintRecorder.job);
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, PrintRecorder.attrs.getMediaSize());
        // A null title falls back to "Fan Club".
        bridge.print(null);
        assertEquals("Fan Club", PrintRecorder.job);
    }

    @Test public void sharePdfCopiesPlaybookToDownloadsAndShares() throws Exception {
        // This is the URI the first insert into Downloads is expected to return, so the stream
        // registered here captures what the bridge writes.
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(act.getContentResolver()).registerOutputStream(uri, out);
        assertTrue(bridge.sharePdf("playbooks/playbook.pdf", "Playbook.pdf"));
        // The copy must match the asset under www/ byte for byte.
        assertArrayEquals(act.getAssets().open("www/playbooks/playbook.pdf").readAllBytes(), out.toByteArray());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // A path that climbs out with ".." and a file outside playbooks/ are both refused, and no
        // chooser is started.
        assertFalse(bridge.sharePdf("playbooks/../index.pdf", "x"));
        assertFalse(bridge.sharePdf("index.html", "x"));
        assertNull(shadowOf(act).getNextStartedActivity());

        // A new title on a full disk: the broken copy is dropped and the user is told.
        FullDisk full = new FullDisk();
        // Row 2 is the URI of this test's second insert.
        uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2");
        shadowOf(act.getContentResolver()).registerOutputStream(uri, full);
        // sharePdf still returns true here; the failure reaches the user as a toast.
        assertTrue(bridge.sharePdf("playbooks/playbook.pdf", "Other.pdf"));
        assertTrue(full.closed);
        // The half-written entry is deleted from Downloads.
        assertTrue(shadowOf(act.getContentResolver()).getDeletedUris().contains(uri));
        assertEquals("Could not share the PDF", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test public void saveFileWritesToDownloads() {
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(act.getContentResolver()).registerOutputStream(uri, out);
        bridge.saveFile("totals.csv", "text/csv", "date,total\n2026-12-15,40");
        assertEquals("date,total\n2026-12-15,40", out.toString());
        // The first recorded insert holds the file's display name and MIME type.
        ContentValues cv = shadowOf(act.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("totals.csv", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/csv", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));

        FullDisk full = new FullDisk();
        shadowOf(act.getContentResolver()).registerOutputStream(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2"), full);
        // A failing write still closes the stream, and no exception escapes saveFile.
        bridge.saveFile("totals.csv", "text/csv", "date,total");
        assertTrue(full.closed);
    }

    @Test public void speechWaitsForEngineClampsRateAndReportsUnits() {
        // Nothing is spoken before the engine is ready; the text is held until onInit reports
        // SUCCESS.
        bridge.speak("Brief ready", "b");
        TextToSpeech tts = act.speaker.tts;
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Brief ready", shadowOf(tts).getLastSpokenText());
        // Finishing the "brief" utterance is expected to make the page reconcile with a null call.
        shadowOf(tts).getUtteranceProgressListener().onDone("brief");
        assertEquals("window.fcNative && window.fcNative(null)", pageGot());

        bridge.speakUnit("Unit one", "u1", "9");
        assertEquals("Unit one", shadowOf(tts).getLastSpokenText());
        // The rate is read by reflection from the engine's private params bundle, because the
        // shadow does not expose it.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // The "9" passed in is clamped: the engine receives 250.
        assertEquals(250, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        shadowOf(tts).getUtteranceProgressListener().onDone("u1");
        // Unit utterances report back with their id, so the page knows which one finished.
        assertEquals("window.fcNative && window.fcNative({tts:'done', id:'u1'})", pageGot());
        bridge.stopSpeak();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test public void voiceLookupAsksForMicThenSendsWhatWasHeard() {
        // Without RECORD_AUDIO the first call only asks for the permission.
        bridge.listen();
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission but no recognition service installed, listening ends at once with
        // empty text.
        bridge.listen();
        assertEquals("window.fcNative && window.fcNative({heard:\"\"})", pageGot());

        // Registering a resolver for RecognitionService makes recognition look available, so a
        // recognizer is created.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(
            new Intent(RecognitionService.SERVICE_INTERFACE), new ResolveInfo());
        bridge.listen();
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
            new ArrayList<>(Arrays.asList("blue jersey", "blue jerseys")));
        sr.triggerOnResults(results);
        assertEquals("window.fcNative && window.fcNative({heard:\"blue jersey\"})", pageGot());
        // An error after results still sends empty text.
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("window.fcNative && window.fcNative({heard:\"\"})", pageGot());
    }

    @Test public void earbudModeTakesVolumeDownAndHeadsetButton() {
        // The flag arrives as the string "true" or "false", as the page passes it.
        bridge.earbud("true");
        // Returning true consumes volume down, so the system volume is left unchanged.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("window.fcNative && window.fcNative({earbud:'volume'})", pageGot());
        // The session wraps the activity's callback, so two reflective reads are needed to reach
        // it.
        MediaSession.Callback cb = ReflectionHelpers.getField(
            ReflectionHelpers.getField(act.session, "mCallback"), "mCallback");
        cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals("window.fcNative && window.fcNative({earbud:'earbud'})", pageGot());

        bridge.earbud("false");
        // Switching the mode off releases the session, and volume down goes back to the system.
        assertNull(act.session);
        assertFalse(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test public void keepAwakeAndSecureWindowFlags() {
        int[] flags = { WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_SECURE };
        bridge.keepAwake("true");
        bridge.secure("true");
        // Masking with each flag checks that flag alone, whatever else the window has set.
        for (int f : flags) assertEquals(f, act.getWindow().getAttributes().flags & f);
        bridge.keepAwake("false");
        bridge.secure("false");
        for (int f : flags) assertEquals(0, act.getWindow().getAttributes().flags & f);
    }

    @Test public void notificationPermissionIsReportedAndRequested() {
        // Robolectric starts with POST_NOTIFICATIONS not granted.
        assertFalse(bridge.notificationsAllowed());
        bridge.requestNotifications();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.notificationsAllowed());
    }

    @Test public void vibrateTakesMillisecondsOnly() {
        Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        // A duration that is not a number is ignored and nothing vibrates.
        bridge.vibrate("soon");
        assertEquals(0, shadowOf(v).getMilliseconds());
        bridge.vibrate("250");
        assertEquals(250, shadowOf(v).getMilliseconds());
    }
}
