/*
 * Evaluates one JavaScript string in a WebView when run, ignoring the result.
 */
package com.calnerio.fanclub;

import android.webkit.WebView;

public class JsRunnable implements Runnable {
    final WebView web; final String js;
    JsRunnable(WebView w, String j) { web = w; js = j; }
    public void run() { web.evaluateJavascript(js, null); }
}
