/*
 * Turns headphone button presses into calls to the activity's earbudPress with source "earbud".
 */
package com.calnerio.fanclub;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

// Media button presses from headphones are forwarded to the page and
// consumed here.
public class EarbudCallback extends MediaSession.Callback {
    final MainActivity act;
    EarbudCallback(MainActivity a) { act = a; }
    /**
     * Only the first key-down is forwarded, but returning true consumes every event, key-ups
     * included, so no other handling runs.
     */
    @Override public boolean onMediaButtonEvent(Intent intent) {
        KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (e != null && e.getAction()==KeyEvent.ACTION_DOWN && e.getRepeatCount()==0) act.earbudPress("earbud");
        return true;
    }
    @Override public void onPlay() { act.earbudPress("earbud"); }
    @Override public void onPause() { act.earbudPress("earbud"); }
}
