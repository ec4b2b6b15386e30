/*
 * Starts the shift card through the bridge with JSON settings, presses its buttons by sending
 * their action intents, and reads the notification again after every tap, because the buttons and
 * text change. The same taps are queued for the page, which collects them with drain().
 */
package com.calnerio.fanclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The shift card notification: its buttons, numbers and the queue the page drains.
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    NativeBridge bridge;
    NotificationManager nm;

    @Before public void start() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (NativeBridge) shadowOf(act.web).getJavascriptInterface("Native");
        nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification card() { return shadowOf(nm).getNotification(Notify.ID_CARD); }

    /**
     * Idling lets the receiver for the action update the card before the test reads it again.
     */
    static void tap(Notification n, int button) throws Exception {
        n.actions[button].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    @Test public void cardCountsTapsRecordsSalesAndQueuesThem() throws Exception {
        bridge.startCard("{\"presets\":[20,40,60,80],\"goal\":300,\"showMoney\":true,\"pace\":true}");
        assertTrue(bridge.cardRunning());
        Notification n = card();
        assertEquals("Sale", n.actions[0].title);
        assertEquals("Talked", n.actions[1].title);
        assertEquals("Keep", n.actions[2].title);
        // With showMoney on, the text starts with the money against the goal, and the parts are
        // joined by U+00B7 middle dots.
        assertEquals("$0 of $300 \u00b7 Sales 0 \u00b7 Talked 0 \u00b7 Keep 0", shadowOf(n).getContentText());

        tap(n, 1);
        tap(card(), 2);
        // Pressing Sale swaps the buttons for the first three presets as prices, so $40 is at
        // index 1 and $60 at index 2.
        tap(card(), 0);
        n = card();
        assertEquals("Sale: tap the price", shadowOf(n).getContentTitle());
        assertEquals(3, n.actions.length);
        assertEquals("$60", n.actions[2].title);
        tap(n, 1);
        n = card();
        assertEquals("$40 of $300 \u00b7 Sales 1 \u00b7 Talked 1 \u00b7 Keep 1", shadowOf(n).getContentText());
        // Progress is the percent of the goal: 40 of 300 is 13.33, shown as 13.
        assertEquals(13, shadowOf(n).getProgress());

        JSONArray taps = new JSONObject(bridge.drain()).getJSONArray("taps");
        assertEquals(3, taps.length());
        assertEquals("talked", taps.getJSONObject(0).getString("kind"));
        // Only sales carry an amount; the Keep tap at index 1 has none.
        assertFalse(taps.getJSONObject(1).has("amount"));
        assertEquals("sale", taps.getJSONObject(2).getString("kind"));
        assertEquals(40.0, taps.getJSONObject(2).getDouble("amount"), 0);
        // The queue is handed over once.
        assertEquals("{\"taps\":[],\"checks\":[]}", bridge.drain());
    }

    @Test public void hiddenMoneyShowsPaceAndUpdatesKeepOtherNumbers() {
        bridge.startCard("{\"goal\":300,\"pace\":true}");
        // The update sets the total and the talked count; with money hidden, the total of 450
        // against the 300 goal shows only as "Pace 100%".
        bridge.updateCard("{\"total\":450,\"talked\":4}");
        Notification n = card();
        assertEquals("Pace 100% \u00b7 Sales 0 \u00b7 Talked 4 \u00b7 Keep 0", shadowOf(n).getContentText());
        // VISIBILITY_PRIVATE hides the card's details on a locked screen.
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
    }

    @Test public void stoppedCardIgnoresLateTapsAndUpdates() throws Exception {
        bridge.startCard("{}");
        Notification n = card();
        bridge.stopCard();
        assertFalse(bridge.cardRunning());
        assertNull(card());
        // The old notification's intent can still be sent after the stop, and the tap must add
        // nothing to the queue.
        tap(n, 1);
        bridge.updateCard("{\"sales\":2}");
        assertNull(card());
        assertEquals("{\"taps\":[],\"checks\":[]}", bridge.drain());
    }
}
