/*
 * Runs the shift card, an ongoing notification whose buttons update a running tally while the app
 * may be closed. The card's state is one JSON object under the "card" preference, holding counts,
 * total, goal, display options, price presets and a mode of "main" or "price". Each button
 * broadcast reaches onReceive, which updates that state and queues a tap record through Store for
 * Talked, Keep and priced sales. It then saves, vibrates briefly and redraws the notification
 * through post().
 */
package com.calnerio.fanclub;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;

// An ongoing notification that shows the running numbers and takes
// taps — Sale/Talked/Keep (and the actual sale price) without opening
// the app. Taps are appended to a queue; this receiver is why the card
// works while the app is not running.
public class CardReceiver extends BroadcastReceiver {
    static final String SALE="com.calnerio.fanclub.SALE", TALKED="com.calnerio.fanclub.TALKED";
    static final String KEEP="com.calnerio.fanclub.KEEP", PRICE="com.calnerio.fanclub.PRICE";
    static final String BACK="com.calnerio.fanclub.BACK";

    /**
     * With no stored state the card was stopped, so taps from a stale notification change nothing.
     * Sale only switches to price mode, and the sale is counted once a price is chosen. Any
     * exception, such as a missing or non-numeric "x" extra, skips the save and the redraw.
     */
    @Override public void onReceive(Context c, Intent i) {
        String a = i.getAction();
        try {
            JSONObject s = state(c);
            if (s == null) return;
            if (SALE.equals(a)) { s.put("mode","price"); }
            else if (BACK.equals(a)) { s.put("mode","main"); }
            else if (TALKED.equals(a)||KEEP.equals(a)) {
                String k = TALKED.equals(a) ? "talked" : "keep";
                // Talked and Keep pass -1, which tap() treats as having no amount.
                tap(c, k, -1); s.put(k, s.optInt(k)+1);
            } else if (PRICE.equals(a)) {
                // The price arrives as text in extra "x". Example: choosing a 40 preset adds one
                // sale and 40.0 to total, then returns to the main buttons.
                double p = Double.parseDouble(i.getStringExtra("x"));
                tap(c, "sale", p);
                s.put("sales", s.optInt("sales")+1);
                s.put("total", s.optDouble("total",0)+p);
                s.put("mode","main");
            }
            save(c, s); buzz(c); post(c, s);
        } catch (Exception e) {}
    }

    // One tap into the queue — the app drains it later.
    static void tap(Context c, String k, double amt) throws Exception {
        JSONObject t = new JSONObject();
        t.put("at", Store.nowIso());
        t.put("kind", k);
        // A zero price is still recorded as an amount; only negative values are left out.
        if (amt >= 0) t.put("amount", amt);
        Store.queue(c, "q_taps", t);
    }
    static JSONObject state(Context c) {
        try { String raw=Store.prefs(c).getString("card",null); return raw==null?null:new JSONObject(raw); } catch (Exception e) { return null; }
    }
    static void save(Context c, JSONObject s) { Store.prefs(c).edit().putString("card", s.toString()).apply(); }
    static void buzz(Context c) { try { Vibrator v=(Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE); if(v!=null) v.vibrate(25L); } catch (Exception e) {} }
    /**
     * Rounds to whole dollars: 12.5 becomes "$13" and 12.4 becomes "$12".
     */
    static String money(double x) { return "$"+Math.round(x); }

    static void post(Context c, JSONObject s) {
        try {
            boolean money = s.optBoolean("showMoney", false);
            String counts = "Sales "+s.optInt("sales")+" \u00b7 Talked "+s.optInt("talked")+" \u00b7 Keep "+s.optInt("keep");
            double total = s.optDouble("total",0), goal = s.optDouble("goal",0);
            boolean price = "price".equals(s.optString("mode"));
            // With showMoney on, total 150 and goal 400 give "$150 of $400 · Sales ..."; without a
            // goal the " of" part is dropped.
            String body = money ? (money(total)+(goal>0?" of "+money(goal):"")+" \u00b7 "+counts) : counts;

            // Shown in place of the card on a secure lock screen when the card is private.
            Notification.Builder pub = Notify.builder(c, Notify.CH_CARD)
                .setContentTitle("Fan Club").setContentText("Shift on");
            Notification.Builder b = Notify.builder(c, Notify.CH_CARD)
                .setContentTitle(price?"Sale: tap the price":"Tonight")
                .setContentText(price?"Tap here to go back":body)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setVisibility(money?Notification.VISIBILITY_PUBLIC:Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build())
                .setContentIntent(price?Notify.broadcast(c,CardReceiver.class,29,BACK,null)
                    :Notify.openApp(c, 20, "tonight", null));

            // Pace needs goal > 0, which avoids dividing by zero, and is rounded and capped at
            // 100. Example: total 150 of goal 400 gives 37.5, shown as 38%.
            if (!price && s.optBoolean("pace", false) && goal > 0) {
                int pct = (int)Math.min(100, Math.round(total*100/goal));
                b.setProgress(100, pct, false);
                if (!money) b.setContentText("Pace "+pct+"% \u00b7 "+counts);
            }
            if (price) {
                JSONArray p = s.optJSONArray("presets");
                // At most three presets become buttons. Request codes 30 to 32 keep their
                // PendingIntents apart, because intents that differ only in extras would otherwise
                // match one another.
                for (int k=0; p!=null && k<Math.min(3,p.length()); k++) {
                    double v = p.getDouble(k);
                    b.addAction(Notify.action(money(v), Notify.broadcast(c, CardReceiver.class, 30+k, PRICE, String.valueOf(v))));
                }
            } else {
                b.addAction(Notify.action("Sale", Notify.broadcast(c, CardReceiver.class, 21, SALE, null)));
                b.addAction(Notify.action("Talked", Notify.broadcast(c, CardReceiver.class, 22, TALKED, null)));
                b.addAction(Notify.action("Keep", Notify.broadcast(c, CardReceiver.class, 23, KEEP, null)));
            }
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Notify.ID_CARD, b.build());
        } catch (Exception e) {}
    }
}
