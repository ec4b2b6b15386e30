package com.calnerio.fanclub;

import android.app.Activity;
import android.webkit.ValueCallback;

// Hardware/gesture back first lets the page close its own overlays.
// Only if the page has nothing open does the app move to the
// background like a normal app.
public class BackCallback implements ValueCallback<String> {
    final Activity act;
    BackCallback(Activity a) { act = a; }
    public void onReceiveValue(String v) {
        // The page's result arrives JSON-encoded; only a literal true means it handled back
        // itself. Anything else, including null, backgrounds the app.
        if (!"true".equals(String.valueOf(v))) act.moveTaskToBack(true);
    }
}
