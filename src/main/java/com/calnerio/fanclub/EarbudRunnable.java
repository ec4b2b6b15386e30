package com.calnerio.fanclub;

// Turns earbud mode (the media session) on or off on the UI thread.
public class EarbudRunnable implements Runnable {
    /**
     * Bridge calls arrive off the main thread. This moves session work onto the UI thread.
     */
    final MainActivity act; final boolean on;
    EarbudRunnable(MainActivity a,boolean on){act=a;this.on=on;}
    public void run(){act.earbud(on);}
}
