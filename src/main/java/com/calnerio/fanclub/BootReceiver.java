package com.calnerio.fanclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Alarms die on reboot — so after a reboot, restore the reminder and
// the brief from their stored settings.
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Other broadcasts are ignored. Each schedule call rebuilds its alarm from whatever the
        // page last stored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
            ReminderReceiver.schedule(c);
            BriefReceiver.schedule(c);
        }
    }
}
