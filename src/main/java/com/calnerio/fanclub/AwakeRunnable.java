package com.calnerio.fanclub;

import android.app.Activity;

// Keep the screen on while the tool is open. Scoped to our own window,
// so the flag only applies while this window is shown.
public class AwakeRunnable implements Runnable {
    final Activity act;
    final boolean on;
    AwakeRunnable(Activity a, boolean on) { act = a; this.on = on; }
    /**
     * Window flags may only change on the UI thread, so the bridge posts this instead of calling
     * it directly.
     */
    public void run() {
        if (on) act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
