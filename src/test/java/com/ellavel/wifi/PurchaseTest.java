/*
 * Runs the plan purchase flow through MainActivity against the harness server. It covers listing
 * plans and payment methods, creating an order and reacting to the billing state the server
 * reports. A pending order is kept in preferences under order_id, order_plan_id and order_ac_id;
 * it must be gone after a paid or unpaid outcome and be picked up on a fresh start.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class PurchaseTest extends AppHarness {
    /**
     * Signs in, opens the plans, waits until the plan label has loaded, taps it and confirms
     * whichever payment method is selected by default.
     */
    private MainActivity buy(String plan) {
        MainActivity activity = signedIn();
        click(activity, activity.getString(R.string.plans_title));
        waitUntil(() -> screen(activity).contains(plan));
        click(activity, plan);
        waitUntil(() -> shows(activity, R.string.payment_method_title));
        click(activity, activity.getString(R.string.payment_method_confirm));
        return activity;
    }

    @Test public void plansAndMethodsListedAndUnpaidIsNotCompleted() throws Exception {
        MainActivity activity = signedIn();
        click(activity, activity.getString(R.string.plans_title));
        waitUntil(() -> screen(activity).contains("7 days · 7 days"));
        assertTrue(screen(activity).contains("1 day · 1 days"));
        click(activity, "7 days · 7 days");
        waitUntil(() -> shows(activity, R.string.payment_method_title));
        // The methods must be listed in this order, one per line. The second is picked and must
        // reach the server as pay_method "emola" for plan id 2.
        assertTrue(screen(activity).contains("M-Pesa\ne-Mola\n"));
        click(activity, "e-Mola");
        click(activity, activity.getString(R.string.payment_method_confirm));
        waitUntil(() -> shows(activity, R.string.payment_not_completed));
        JSONObject order = server.purchases().get(0);
        assertEquals(2, order.getLong("plan_id"));
        assertEquals("emola", order.getString("pay_method"));
        // An unpaid order is not kept for a later restart.
        assertFalse(prefs().contains("order_id"));
    }

    @Test public void paidOrderShowsSuccess() {
        server.setBillingPaid(true);
        MainActivity activity = buy("1 day · 1 days");
        waitUntil(() -> shows(activity, R.string.purchase_success_message));
        assertEquals(1, server.purchases().size());
    }

    @Test public void publicPurchaseDeniedWithoutAnAcSendsNoOrder() {
        server.setPublicPurchase(false);
        // No connectWifi() call here. With public purchase off, the refusal is checked right after
        // the click without waiting, and no order reaches the server.
        MainActivity activity = buy("1 day · 1 days");
        assertTrue(shows(activity, R.string.purchase_wifi_required));
        assertTrue(server.purchases().isEmpty());
    }

    @Test public void keptOrderIsRestoredAtStart() throws Exception {
        signedIn();
        // Creates an order directly on the server with the signed-in token. Its request id is then
        // stored the way the app keeps a pending order, with an empty order_ac_id meaning no AC.
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "purchases").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + prefs().getString("access_token", ""));
        try (OutputStream out = post.getOutputStream()) {
            out.write("{\"plan_id\":1,\"pay_method\":\"mpesa\",\"ac_id\":null}".getBytes(StandardCharsets.UTF_8));
        }
        String requestId = new JSONObject(new String(post.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getJSONObject("data").getString("request_id");
        prefs().edit().putString("order_id", requestId).putLong("order_plan_id", 1L)
                .putString("order_ac_id", "").commit();
        server.setBillingPaid(true);
        // A new activity must read the kept order, show success now that billing is paid, and then
        // drop the kept order.
        MainActivity restarted = open().get();
        waitUntil(() -> shows(restarted, R.string.purchase_success_message));
        assertFalse(prefs().contains("order_id"));
    }
}
