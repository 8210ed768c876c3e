/*
 * Drives the connect flow end to end through MainActivity, against the harness's fake server and
 * gateway. Each test signs in, taps the connect action and waits for a message. It then checks
 * which authorizations the gateway recorded and which connection events the app sent to the
 * server.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectTest extends AppHarness {
    /**
     * Scans every connection event the server has recorded and matches stage and result exactly. A
     * null code accepts any reason_code, so a caller can check that a stage happened without also
     * pinning why.
     */
    private boolean journaled(String stage, String result, String code) {
        for (JSONObject event : server.connectionEvents()) {
            if (stage.equals(event.optString("stage")) && result.equals(event.optString("result"))
                    && (code == null || code.equals(event.optString("reason_code")))) return true;
        }
        return false;
    }

    private MainActivity connect() {
        MainActivity activity = signedIn();
        click(activity, activity.getString(R.string.connect_action));
        return activity;
    }

    @Test public void connectAuthorisesAtTheAcAndJournalsTheAttempt() throws Exception {
        connectWifi();
        MainActivity activity = connect();
        waitUntil(() -> shows(activity, R.string.connection_connected_message));
        assertEquals(1, gateway.authorizations().size());
        JSONObject auth = gateway.authorizations().get(0);
        assertEquals(AC_ID, auth.getString("ac_id"));
        assertEquals(PHONE, auth.getString("user_id"));
        assertEquals(prefs().getString("access_token", ""), auth.getString("token"));
        waitUntil(() -> journaled("auth", "success", "http_204"));
        assertTrue(journaled("detect", "success", null));
        assertTrue(journaled("auth", "sent", null));
    }

    @Test public void refusalShowsRejectedAndIsJournaled() {
        connectWifi();
        // Makes the gateway accept only another AC id, so the app must show the rejection and
        // journal http_403 while the gateway records no authorization.
        gateway.setAcceptedAcId("11:22:33:44:55:66");
        MainActivity activity = connect();
        waitUntil(() -> shows(activity, R.string.ac_auth_rejected));
        waitUntil(() -> journaled("auth", "rejected", "http_403"));
        assertTrue(gateway.authorizations().isEmpty());
    }

    @Test public void withoutWifiNoAuthIsSent() {
        // There is no connectWifi() call here, so detection fails with no_wifi before anything
        // reaches the gateway.
        MainActivity activity = connect();
        waitUntil(() -> shows(activity, R.string.wifi_off_message));
        waitUntil(() -> journaled("detect", "failed", "no_wifi"));
        assertTrue(gateway.authorizations().isEmpty());
    }
}
