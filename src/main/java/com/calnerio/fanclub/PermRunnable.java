/*
 * Asks the user for the notification-posting permission from the given activity, under request
 * code 7.
 */
package com.calnerio.fanclub;

import android.app.Activity;

public class PermRunnable implements Runnable {
  final Activity a;
  PermRunnable(Activity a) { this.a = a; }
  public void run() {
    a.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 7);
  }
}
