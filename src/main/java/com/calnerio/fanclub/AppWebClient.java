/*
 * Maps https requests for the app's own host onto files under the www/ assets, with the MIME type
 * chosen by MainActivity.mime from the path. Any other scheme or host returns null so the WebView
 * loads it itself. Page-finished events are passed on to the activity.
 */
package com.calnerio.fanclub;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

// Serves the offline web app from the assets under www/, at the fixed
// https origin MainActivity.HOST. Other hosts are left to the WebView.
public class AppWebClient extends WebViewClient {
    final MainActivity act;
    final AssetManager assets;
    AppWebClient(MainActivity a, AssetManager m) { act = a; assets = m; }

    @SuppressWarnings("deprecation")
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Uri u = Uri.parse(url);
        if (!"https".equals(u.getScheme()) || !MainActivity.HOST.equals(u.getHost())) return null;
        // The leading slash is dropped so "/index.html" opens "www/index.html"; a null path
        // becomes empty text.
        String path = u.getPath() == null ? "" : u.getPath().replaceFirst("^/", "");
        try {
            return new WebResourceResponse(MainActivity.mime(path), "UTF-8", assets.open("www/" + path));
        } catch (IOException e) {
            // A path with no asset gets an empty 404, not a network fetch.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    // A notification tap that arrived before the page loaded is handed over now.
    @Override public void onPageFinished(WebView view, String url) { act.pageFinished(); }
}
