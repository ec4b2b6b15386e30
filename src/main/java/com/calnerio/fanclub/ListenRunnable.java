package com.calnerio.fanclub;

// Voice lookup must run its permission/recognition UI on the main thread.
public class ListenRunnable implements Runnable {
    final MainActivity act;
    ListenRunnable(MainActivity a) { act = a; }
    /**
     * Posted from the bridge. listen() may only ask for permission and return.
     */
    public void run() { act.listen(); }
}
