package com.calnerio.fanclub;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener {
  final MainActivity act;
  TextToSpeech tts;
  boolean ready = false;
  /**
   * Holds only one utterance before init; a later call overwrites an earlier one.
   */
  String pending, pendingId;
  float pendingRate = 1f;
  Speaker(MainActivity a) {
    act = a;
    tts = new TextToSpeech(a.getApplicationContext(), this);
  }
  public void onInit(int status) {
    // On failure ready stays false, and pending text is never spoken.
    if (status != TextToSpeech.SUCCESS) return;
    tts.setLanguage(Locale.US);
    tts.setOnUtteranceProgressListener(new TtsDone(act));
    ready = true;
    if (pending != null) {
      // A null id means the pending text came from say().
      if (pendingId != null) sayUnit(pending, pendingId, pendingRate);
      else say(pending);
      pending = null; pendingId = null;
    }
  }
  // speak brief text at normal rate
  void say(String text) {
    if (!ready) { pending = text; pendingId = null; return; }
    tts.setSpeechRate(1.0f);
    // QUEUE_FLUSH cuts off current speech. TtsDone ignores the "brief" id.
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "brief");
  }
  // speak one unit at the given rate; its utterance id is reported back
  // to the page when it finishes or fails
  void sayUnit(String text, String id, float rate) {
    if (!ready) { pending = text; pendingId = id; pendingRate = rate; return; }
    // The rate applies to the whole engine, so it is set before every utterance.
    tts.setSpeechRate(rate);
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
  }
  void stop() { if (tts != null) tts.stop(); }
  void shutdown() { if (tts != null) tts.shutdown(); }
}
