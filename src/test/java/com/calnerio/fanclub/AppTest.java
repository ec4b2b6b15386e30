/*
 * Builds the activity through Robolectric and plays the WebView's part by hand: it calls the web
 * client directly, fires onPageFinished and answers JavaScript callbacks. The main looper is
 * advanced by exact amounts to pin down delivery timing. Every check reads the last script the
 * activity evaluated.
 */
package com.calnerio.fanclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// Launch, notification taps reaching the page, and the back button.
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AppTest {
    /**
     * Only the most recent script can be seen, so each assertion has to follow the step that
     * produced it.
     */
    static String lastJs(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test public void launchServesStartPageFromAssetsAndInstallsBridge() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.START, shadowOf(act.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(act.web, MainActivity.START);
        assertEquals("text/html", page.getMimeType());
        // The served start page is expected to define window.fcNative, the hook the activity calls
        // into.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.fcNative"));
        assertTrue(shadowOf(act.web).getJavascriptInterface("Native") instanceof NativeBridge);
        // On resume the page is asked to reconcile.
        assertEquals("window.fcNative && window.fcNative(null)", lastJs(act.web));
        // A missing asset is a 404, and other hosts are left to the WebView.
        assertEquals(404, client.shouldInterceptRequest(act.web,
            "https://" + MainActivity.HOST + "/nothing.js").getStatusCode());
        assertNull(client.shouldInterceptRequest(act.web, "https://example.com/index.html"));
    }

    @Test public void tapReachesPageAfterLoadAndWhileRunning() {
        // These are the extras a reminder tap carries, so this launch is an app opened from a
        // notification.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("open", "log").putExtra("date", "2026-12-15");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        WebView web = c.get().web;
        // A full second passes before the page has finished, and the tap is still held; only the
        // resume call has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("window.fcNative && window.fcNative(null)", lastJs(web));
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.START);
        // The tap goes out 600 ms after onPageFinished: at 599 ms nothing with "open" has run, and
        // one more millisecond releases it.
        ShadowLooper.idleMainLooper(599, TimeUnit.MILLISECONDS);
        assertFalse(lastJs(web).contains("open"));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("window.fcNative && window.fcNative({\"open\":\"log\",\"date\":\"2026-12-15\"})", lastJs(web));

        // With the page already loaded, a new intent is delivered after the same 600 ms without
        // another onPageFinished.
        c.newIntent(new Intent().putExtra("open", "tonight"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("window.fcNative && window.fcNative({\"open\":\"tonight\"})", lastJs(web));

        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.START);
        // Extras without "open" are ignored: a second later the last script is still the earlier
        // "tonight" call.
        c.newIntent(new Intent().putExtra("date", "2026-12-15"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("window.fcNative && window.fcNative({\"open\":\"tonight\"})", lastJs(web));
    }

    @Test public void backStaysOnlyWhenPageHandledIt() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        act.onBackPressed();
        assertEquals("window.fcBack ? window.fcBack() : false", lastJs(act.web));
        // The page's answer arrives as a JSON string; "true" means the page handled back, so the
        // task stays in front.
        shadowOf(act.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(act).isTaskMovedToBack());
        act.onBackPressed();
        // "false" means the page had nothing to go back to, so the activity moves its task to the
        // back.
        shadowOf(act.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(act).isTaskMovedToBack());
    }
}
