/*
 * Reports finished or failed Speaker utterances to the page by running its fcNative callback, when
 * defined, on the UI thread.
 */
package com.calnerio.fanclub;

import android.speech.tts.UtteranceProgressListener;

public class TtsDone extends UtteranceProgressListener {
  final MainActivity act;
  TtsDone(MainActivity a) { act = a; }
  void send(String id, String status) {
    // Speaker.say uses the id "brief", which the page never hears about.
    if (id == null || id.equals("brief")) return;
    if (act.web == null) return;
    // Stripping all but letters, digits, underscore, colon and hyphen keeps the id from ending the
    // quoted script literal.
    String clean = id.replaceAll("[^A-Za-z0-9_:-]", "");
    act.runOnUiThread(new JsRunnable(act.web,
        "window.fcNative && window.fcNative({tts:'" + status + "', id:'" + clean + "'})"));
  }
  @Override public void onStart(String id) {}
  @Override public void onDone(String id)  { send(id, "done"); }
  @Override public void onError(String id) { send(id, "error"); }
}
