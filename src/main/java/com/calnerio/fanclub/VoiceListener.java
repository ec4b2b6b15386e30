/*
 * Turns recognizer callbacks into exactly one act.heard call per lookup, carrying the top result
 * or empty text; only onResults and onError do anything.
 */
package com.calnerio.fanclub;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

// Voice lookup results: the first recognised text goes to the page. An
// error sends empty text, so the page is not left waiting.
public class VoiceListener implements RecognitionListener {
    final MainActivity act;
    VoiceListener(MainActivity a) { act = a; }
    @Override public void onResults(Bundle b) {
        // The null checks cover a missing bundle, a missing list and an empty list; index 0 is the
        // best candidate, e.g. "blue jersey" from ["blue jersey", "blue jerseys"].
        ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        act.heard(r == null || r.isEmpty() ? "" : r.get(0));
    }
    @Override public void onError(int error) { act.heard(""); }
    @Override public void onReadyForSpeech(Bundle b) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float db) {}
    @Override public void onBufferReceived(byte[] buf) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle b) {}
    @Override public void onEvent(int type, Bundle b) {}
}
