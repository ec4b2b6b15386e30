/*
 * Turns FLAG_SECURE on or off for the activity's window; while it is on, screenshots are blocked
 * and the window is hidden in recent-app previews.
 */
package com.calnerio.fanclub;

import android.app.Activity;

public class SecureRunnable implements Runnable {
  final Activity act; final boolean on;
  SecureRunnable(Activity a, boolean on) { act = a; this.on = on; }
  public void run() {
    if (on) act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    else act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
  }
}
