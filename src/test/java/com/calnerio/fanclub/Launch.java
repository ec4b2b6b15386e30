/*
 * Prints the served URL, its MIME type and the page text to standard output without asserting
 * anything, then fires onPageFinished as a real load would.
 */
package com.calnerio.fanclub;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start, with Robolectric standing in for the device: Android builds
// MainActivity, and this does the WebView's part: it asks the activity's
// web client for the page the activity loaded and prints what it serves.
// Run it with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @SuppressWarnings("deprecation")
    @Test public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        String url = shadowOf(act.web).getLastLoadedUrl();
        WebResourceResponse page = client.shouldInterceptRequest(act.web, url);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // transferTo copies the whole asset stream, and the text is decoded as UTF-8 to match the
        // charset the client declares.
        page.getData().transferTo(text);
        System.out.println(url + " (" + page.getMimeType() + ")");
        System.out.println(text.toString("UTF-8"));
        // This comes last so the activity can deliver any held notification tap, as it would after
        // a real page load.
        client.onPageFinished(act.web, url);
    }
}
