/*
 * MainActivity builds one scrolling screen in code. A fixed header holds the title, a status line
 * and the update panel, and the `content` area below it is cleared and refilled for sign-in, home,
 * notifications and plans. Each server job goes through ApiClient with a callback and pairs
 * `overlay.begin` with `overlay.end` on the returned ticket. The session (token, phone), a pending
 * purchase and a dismissed update version are kept in the "dola_app" preferences and mirrored in
 * fields. Every resume may run the version check, and AppUpdateDownload reports its progress back
 * through `showDownload`. A required update sets `requiredLock`, which hides `content` and
 * disables back.
 */
package com.ellavel.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.ellavel.wifi.diagnostics.ConnectionDiagnostics;
import com.ellavel.wifi.diagnostics.ConnectionFailure;
import com.ellavel.wifi.net.AcAuthRequest;
import com.ellavel.wifi.net.AcDetectionClient;
import com.ellavel.wifi.net.AcEndpoints;
import com.ellavel.wifi.net.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: builds its screen in code and runs the jobs a signed-in person reaches from it
 * (notifications, connecting at the AC, plans) plus the update check on every resume.
 */
public final class MainActivity extends Activity {
    /**
     * Request code passed with the POST_NOTIFICATIONS prompt in startSession.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1;
    /**
     * The only country sign-in accepts: it validates the typed national number and turns it into
     * the user id that is sent and stored.
     */
    private static final PhoneCountry COUNTRY = new PhoneCountry("MZ", "258", "+258",
            "莫桑比克", "Mozambique", "Moçambique", "84 123 4567", new int[] {9});

    private SharedPreferences prefs;
    private ApiClient api;
    private LoadingOverlay overlay;
    private AppUpdateDownload download;
    private AcDetectionClient detection;
    private AcAuthRequest authorization;
    /**
     * Versions each notifications load so that a reply arriving after the screen was left or the
     * user signed out is dropped; `invalidate` yields the value handed to `overlay.end`.
     */
    private final NotificationLoadGate notificationGate = new NotificationLoadGate();

    private TextView statusView;
    private LinearLayout updatePanel;
    private TextView updateText;
    private TextView updateAction;
    private TextView updateLater;
    /**
     * The swappable screen area; buildScreen briefly points it at other layouts, because every add
     * helper appends to whatever it holds.
     */
    private LinearLayout content;

    private String token;
    private String phone;
    /** Last AC id that detection found, used as the purchase source. */
    private String lastAcId;
    /**
     * Restored from preferences in onCreate and cleared once checkOrder sees a final status.
     */
    private SubscriptionPurchasePolicy.Pending pendingOrder;
    /**
     * Raw "public_purchase" value from the last plans reply, later judged by
     * SubscriptionPurchasePolicy.allowPublicPurchase.
     */
    private Object publicPurchase;
    /**
     * True on the notifications or plans screen: goBack then returns home instead of finishing,
     * and openPlans drops replies that arrive after leaving.
     */
    private boolean inSubScreen;

    /**
     * -1 means no check has run yet; these flags are handed to UpdateCheckPolicy to decide whether
     * a resume should ask again.
     */
    private long lastCheckAt = -1L;
    private boolean lastCheckSucceeded;
    private boolean lastCheckHadUpdate;
    private boolean checkInProgress;
    private boolean requiredLock;
    /**
     * True while the Update now / Later offer is shown, so download snapshots do not overwrite it.
     */
    private boolean offeringUpdate;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the token, the phone, the pending order, the dismissed update version and the AC
        // auth URL.
        prefs = getSharedPreferences("dola_app", MODE_PRIVATE);
        api = new ApiClient(this);
        overlay = new LoadingOverlay(this);
        // Endpoints are built from the stored "ac_auth_url", and the same set goes to both
        // detection and download.
        AcEndpoints endpoints = AcEndpoints.fromAuthUrl(prefs.getString("ac_auth_url", null));
        detection = new AcDetectionClient(this);
        detection.updateEndpoints(endpoints);
        authorization = new AcAuthRequest(this);
        download = new AppUpdateDownload(this);
        download.updateAcEndpoints(endpoints);
        download.setListener(this::showDownload);
        // installedVersionCode reads through `download`, so it has to be created first.
        download.clearIfInstalled(installedVersionCode());
        // Must run before showSignIn, startSession or setStatus, which write into `content` and
        // `statusView`.
        buildScreen();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiCompat.backInvokedDispatcher(this).registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        token = prefs.getString("access_token", "");
        phone = prefs.getString("phone", "");
        // With either value missing, the pending order and the launch intent are not looked at
        // until after sign-in.
        if (token.isEmpty() || phone.isEmpty()) {
            showSignIn();
            return;
        }
        startSession();
        // A non-null restored order is checked at once, so a payment finished while the app was
        // closed still shows its result.
        pendingOrder = SubscriptionPurchasePolicy.restore(prefs.getString("order_id", null),
                prefs.getLong("order_plan_id", 0L), prefs.getString("order_ac_id", ""));
        if (pendingOrder != null) checkOrder(pendingOrder);
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for any later reader of the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        download.resume();
        checkForUpdate();
    }

    @Override protected void onPause() {
        // The download pauses while the screen is hidden, and onResume resumes it before the
        // update check.
        download.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        overlay.onDestroy();
        download.close();
        super.onDestroy();
    }

    /** Below API 33; from 33 the back callback registered in onCreate does the same. */
    @Override public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // While a required update is shown, back does nothing, so the screen cannot be left that
        // way.
        if (requiredLock) return;
        if (inSubScreen) {
            // Drops any notifications reply still in flight and ends its overlay before the home
            // screen replaces the list.
            overlay.end(notificationGate.invalidate());
            showHome();
        } else {
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        // The "open_notifications" extra is honoured only when a token is present; otherwise the
        // sign-in screen stays.
        if (intent != null && intent.getBooleanExtra("open_notifications", false)
                && !token.isEmpty()) {
            openNotifications();
        }
    }

    // Sign in and out

    private void showSignIn() {
        inSubScreen = false;
        content.removeAllViews();
        addText(R.string.login_title, 20, true);
        addText(R.string.login_subtitle, 14, false);
        addText(R.string.phone_label, 14, true);
        final EditText phoneInput = addInput(R.string.phone_hint, InputType.TYPE_CLASS_PHONE);
        addText(R.string.password_label, 14, true);
        final EditText passwordInput = addInput(R.string.password_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton(getString(R.string.login_button), view -> signIn(
                phoneInput.getText().toString(), passwordInput.getText().toString()));
    }

    private void signIn(String national, String password) {
        // The phone is checked before the password, so only the first problem is shown.
        if (!COUNTRY.isValidNational(national)) {
            setStatus(R.string.phone_invalid);
            return;
        }
        if (password.isEmpty()) {
            setStatus(R.string.password_required);
            return;
        }
        // This id is both the login phone sent to the server and the value stored as `phone` on
        // success.
        final String userId = COUNTRY.userId(national);
        final long ticket = overlay.begin(getString(R.string.loading_login));
        api.request("POST", "/login", json("phone", userId, "password", password), null, result -> {
            overlay.end(ticket);
            // A reply without data or without a token counts as failure even when `ok()` is true.
            String accessToken = result.data == null ? "" : result.data.optString("access_token", "");
            if (result.ok() && !accessToken.isEmpty()) {
                prefs.edit().putString("access_token", accessToken).putString("phone", userId).apply();
                token = accessToken;
                phone = userId;
                startSession();
            } else {
                // Example: a trusted 401 gives login_invalid, a status of 0 gives
                // server_unavailable, and an untrusted 401 or a 500 gives login_failed.
                setStatus(result.trusted && result.httpStatus >= 400 && result.httpStatus < 500
                        ? R.string.login_invalid
                        : result.httpStatus == 0 ? R.string.server_unavailable : R.string.login_failed);
            }
        });
    }

    private void startSession() {
        // Diagnostics are told the session before anything else, so the first connect attempt can
        // be recorded against it.
        ConnectionDiagnostics.get(this).setSession(phone, token);
        UserNotificationDelivery.schedule(this);
        // The prompt is needed only from API 33, where posting notifications became a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ApiCompat.checkPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ApiCompat.requestPermissions(this,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
        // 0 hides the status line and clears any earlier error.
        setStatus(0);
        showHome();
    }

    private void signOut() {
        UserNotificationDelivery.cancel(this);
        overlay.end(notificationGate.invalidate());
        // Only the session keys are removed; a pending order and a dismissed update version stay
        // stored.
        prefs.edit().remove("access_token").remove("phone").apply();
        ConnectionDiagnostics.get(this).setSession(null, null);
        token = "";
        phone = "";
        setStatus(0);
        showSignIn();
    }

    private void showHome() {
        inSubScreen = false;
        content.removeAllViews();
        addText(getString(R.string.home_welcome_back), 20, true);
        // `phone` holds the id built by COUNTRY.userId and is shown here with a leading plus.
        addText("+" + phone, 14, false);
        addButton(getString(R.string.connect_action), view -> connect());
        addButton(getString(R.string.plans_title), view -> openPlans());
        addButton(getString(R.string.notifications_title), view -> openNotifications());
        addButton(getString(R.string.logout), view -> signOut());
    }

    // Notifications

    private void openNotifications() {
        // A second open while the list is loading does nothing.
        if (notificationGate.isLoading()) return;
        showSubScreen(R.string.notifications_title);
        final long ticket = overlay.begin(getString(R.string.loading));
        // The overlay ticket is tied to this load's version, so invalidating the load can also end
        // its overlay.
        final int version = notificationGate.begin(ticket);
        api.request("GET", "/notifications?page=1&per_page=15", null, token, result -> {
            // A stale reply returns here, before it can touch the overlay or append to whatever
            // screen is now shown.
            if (!notificationGate.finish(version)) return;
            overlay.end(ticket);
            JSONArray items = result.data == null ? null : result.data.optJSONArray("items");
            if (!result.ok() || items == null) {
                // On failure the message and a retry button are appended; retry rebuilds the whole
                // sub-screen.
                addText(R.string.notifications_load_failed, 14, false);
                addButton(getString(R.string.notifications_retry), view -> openNotifications());
                return;
            }
            // A missing unread_count shows as 0.
            addText(getString(R.string.notifications_unread_count,
                    result.data.optInt("unread_count", 0)), 14, false);
            if (items.length() == 0) addText(R.string.notifications_empty_title, 14, false);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Non-object entries in items are skipped rather than failing the list.
                if (item == null) continue;
                final long id = item.optLong("id", 0L);
                // The third argument is `bold`, so unread items are bold and read ones plain.
                TextView row = addText(item.optString("title", "") + "\n"
                        + item.optString("body", ""), 15, !item.optBoolean("is_read", false));
                // A missing id is passed as 0.
                row.setOnClickListener(view -> UserNotificationDelivery.dismiss(this, id));
            }
        });
    }

    // Connect at the AC

    private void connect() {
        final long ticket = overlay.begin(getString(R.string.loading_ac_auth));
        // The user and token are captured at tap time, so the attempt keeps them even if the
        // session changes before the callbacks run.
        final String user = phone;
        final String session = token;
        final ConnectionDiagnostics.Attempt attempt = ConnectionDiagnostics.get(this)
                .begin(user, json("trigger", "connect"));
        attempt.record("detect", "started", null);
        detection.detect(detected -> {
            // Detection outcomes map to a code and a message: NO_WIFI gives no_wifi with
            // wifi_off_message, TIMEOUT gives detect_timeout with the timeout message, and any
            // other gives ac_unavailable with network_offline.
            if (detected.outcome != AcDetectionClient.Outcome.IDENTIFIED) {
                boolean noWifi = detected.outcome == AcDetectionClient.Outcome.NO_WIFI;
                boolean timeout = detected.outcome == AcDetectionClient.Outcome.TIMEOUT;
                attempt.record("detect", "failed", noWifi ? "no_wifi" : timeout ? "detect_timeout" : "ac_unavailable");
                finishConnect(ticket, noWifi ? R.string.wifi_off_message
                        : timeout ? R.string.ac_auth_timeout_message : R.string.network_offline);
                return;
            }
            // Remembered as the purchase source for later purchases.
            lastAcId = detected.acId;
            attempt.record("detect", "success", null);
            // A one-element array so the send callback can flag it; classify then files an error
            // as a "read" failure if the request was written and as a "connect" failure if not.
            final boolean[] written = new boolean[1];
            authorization.send(detection.endpoints(),
                    json("ac_id", detected.acId, "user_id", user, "token", session),
                    () -> {
                        written[0] = true;
                        attempt.record("auth", "sent", null);
                    },
                    (status, error) -> {
                        if (error != null) {
                            String code = ConnectionFailure.classify(error, written[0] ? "read" : "connect");
                            attempt.record("auth", "failed", code);
                            // A NoWifiException wins over the code, then any code ending in
                            // "_timeout" gives the timeout message, and everything else a network
                            // failure.
                            finishConnect(ticket, error instanceof AcAuthRequest.NoWifiException ? R.string.wifi_off_message
                                    : code.endsWith("_timeout") ? R.string.ac_auth_timeout_message
                                    : R.string.ac_auth_network_failed);
                        } else if (status >= 200 && status < 300) {
                            attempt.record("auth", "success", "http_" + status);
                            finishConnect(ticket, R.string.connection_connected_message);
                        } else {
                            attempt.record("auth", "rejected", "http_" + status);
                            // Example: a 403 is recorded as "rejected" with "http_403" and shows
                            // ac_auth_rejected; a 502 is recorded the same way but shows
                            // ac_auth_network_failed.
                            finishConnect(ticket, status >= 400 && status < 500
                                    ? R.string.ac_auth_rejected : R.string.ac_auth_network_failed);
                        }
                    });
        });
    }

    /**
     * Every connect path ends here, so the overlay started in connect is always ended with a
     * status message.
     */
    private void finishConnect(long ticket, int message) {
        overlay.end(ticket);
        setStatus(message);
    }

    // Plans and purchases

    private void openPlans() {
        showSubScreen(R.string.plans_title);
        final long ticket = overlay.begin(getString(R.string.loading_plans));
        api.request("GET", "/plans", null, token, result -> {
            overlay.end(ticket);
            JSONArray items = result.data == null ? null : result.data.optJSONArray("items");
            // Checked after ending the overlay, so the spinner still stops when the user has
            // already gone back.
            if (!inSubScreen) return;
            if (!result.ok() || items == null) {
                addText(R.string.content_load_failed, 14, false);
                addButton(getString(R.string.content_retry), view -> openPlans());
                return;
            }
            // Kept so a later purchase can decide whether a source without an AC id is allowed.
            publicPurchase = result.data.opt("public_purchase");
            if (items.length() == 0) addText(R.string.plans_empty, 14, false);
            for (int i = 0; i < items.length(); i++) {
                final JSONObject plan = items.optJSONObject(i);
                if (plan == null) continue;
                // A missing name or day count shows as empty text or 0, and a missing id buys plan
                // 0.
                addButton(plan.optString("name", "") + " · "
                        + getString(R.string.plan_duration, plan.optInt("days", 0)),
                        view -> choosePaymentMethod(plan.optLong("id", 0L)));
            }
        });
    }

    private void choosePaymentMethod(final long planId) {
        final long ticket = overlay.begin(getString(R.string.loading));
        api.request("GET", "/payment-methods", null, token, result -> {
            overlay.end(ticket);
            JSONArray items = result.data == null ? null : result.data.optJSONArray("items");
            List<JSONObject> methods = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                // Only JSON objects become methods; a list with none counts as failure below.
                if (items.optJSONObject(i) != null) methods.add(items.optJSONObject(i));
            }
            if (!result.ok() || methods.isEmpty()) {
                setStatus(R.string.payment_methods_failed);
                return;
            }
            // The code picked in the sheet is passed on to purchase with the plan id captured
            // here.
            PaymentMethodSheet.show(this, methods, getString(R.string.payment_method_title),
                    getString(R.string.payment_method_confirm), getString(R.string.cancel),
                    code -> purchase(planId, code));
        });
    }

    private void purchase(final long planId, String payMethod) {
        // The source comes from the pending order, the last detected AC and the public-purchase
        // flag; when it is not allowed, no request is sent.
        final SubscriptionPurchasePolicy.Source source = SubscriptionPurchasePolicy.selectSource(
                pendingOrder, lastAcId, SubscriptionPurchasePolicy.allowPublicPurchase(publicPurchase));
        if (!source.allowed) {
            setStatus(R.string.purchase_wifi_required);
            return;
        }
        final long ticket = overlay.begin(getString(R.string.payment_waiting_result));
        // A missing AC id is sent as JSON null, so the key is always present in the body.
        JSONObject body = json("plan_id", planId, "pay_method", payMethod,
                "ac_id", source.acId == null ? JSONObject.NULL : source.acId);
        api.request("POST", "/purchases", body, token, result -> {
            overlay.end(ticket);
            // A failed reply, missing data, or a null from create all end as purchase_failed, and
            // nothing is stored.
            SubscriptionPurchasePolicy.Pending order = result.ok() && result.data != null
                    ? SubscriptionPurchasePolicy.create(result.data.optString("request_id", ""),
                            planId, source.acId)
                    : null;
            if (order == null) {
                setStatus(R.string.purchase_failed);
                return;
            }
            pendingOrder = order;
            // Persisted so onCreate can restore and recheck the order after a restart.
            prefs.edit().putString("order_id", order.requestId)
                    .putLong("order_plan_id", order.planId)
                    .putString("order_ac_id", order.storedAcId()).apply();
            checkOrder(order);
        });
    }

    private void checkOrder(final SubscriptionPurchasePolicy.Pending order) {
        final long ticket = overlay.begin(getString(R.string.payment_waiting_result));
        // The request id is encoded as one path segment, so its characters cannot change the path.
        api.request("GET", "/purchases/" + Uri.encode(order.requestId), null, token, result -> {
            overlay.end(ticket);
            String status = result.data == null ? "" : result.data.optString("status", "");
            if (!result.ok() || status.isEmpty()) {
                setStatus(R.string.request_failed);
                return;
            }
            // A pending order stays stored and is checked again on the next launch.
            if ("pending".equals(status)) {
                setStatus(R.string.payment_result_pending);
                return;
            }
            // Any other status is final, so the kept order is cleared.
            pendingOrder = null;
            prefs.edit().remove("order_id").remove("order_plan_id").remove("order_ac_id").apply();
            // Example: "paid" shows the success message, while any other non-empty status, such as
            // "failed", shows payment_not_completed.
            setStatus("paid".equals(status) ? R.string.purchase_success_message
                    : R.string.payment_not_completed);
        });
    }

    // Update

    private void checkForUpdate() {
        // elapsedRealtime counts since boot and does not move with wall-clock changes, so the
        // interval between checks stays correct.
        long now = SystemClock.elapsedRealtime();
        if (!UpdateCheckPolicy.shouldCheckOnResume(true, lastCheckHadUpdate, false,
                lastCheckSucceeded, now, lastCheckAt, checkInProgress)) return;
        // Both are set before the request, so a resume during the request sees a check in
        // progress.
        checkInProgress = true;
        lastCheckAt = now;
        api.request("GET", "/app/version", null, null, result -> {
            checkInProgress = false;
            // A failed check leaves the last known update state untouched and offers nothing.
            lastCheckSucceeded = result.ok() && result.data != null;
            if (!lastCheckSucceeded) return;
            final JSONObject version = result.data;
            int remote = version.optInt("version_code", 0);
            int installed = installedVersionCode();
            lastCheckHadUpdate = remote > installed;
            // The server's required flag takes effect only when restoreRequired agrees for these
            // two version codes; `content` is then hidden behind the panel.
            if (version.optBoolean("required", false)
                    && UpdatePresentationPolicy.restoreRequired(remote, installed)) {
                requiredLock = true;
                content.setVisibility(View.GONE);
            }
            AppUpdateDownload.Snapshot current = download.getSnapshot();
            // An update already accepted keeps showing its download state, not a new offer.
            if (current.versionCode == remote && current.stage != AppUpdateDownload.Stage.IDLE) return;
            // A required update is always offered; an optional one depends on the policy and the
            // version the user last dismissed.
            if (requiredLock || UpdatePresentationPolicy.showOptional(true, requiredLock, remote,
                    installed, prefs.getInt("dismissed_version_code", 0))) {
                offerUpdate(version);
            }
        });
    }

    private void offerUpdate(final JSONObject version) {
        // Set before the panel is filled so download snapshots leave the offer alone until a
        // button is tapped.
        offeringUpdate = true;
        updatePanel.setVisibility(View.VISIBLE);
        updateText.setText(requiredLock ? getString(R.string.update_required) + "\n"
                + getString(R.string.update_required_explanation) : getString(R.string.update_available));
        setUpdateAction(R.string.update_now, view -> {
            offeringUpdate = false;
            // Only source "ac" uses the AC; any other or missing value uses the app server, and
            // missing fields arrive as "" or 0.
            download.setTarget(version.optString("url", ""), version.optInt("version_code", 0),
                    version.optString("md5", ""), version.optLong("size", 0L),
                    "ac".equals(version.optString("source", ""))
                            ? AppUpdateDownload.Source.AC : AppUpdateDownload.Source.APP_SERVER);
            download.start();
        });
        // A required update has no Later button.
        updateLater.setVisibility(requiredLock ? View.GONE : View.VISIBLE);
        updateLater.setOnClickListener(view -> {
            offeringUpdate = false;
            // Stores the offered version so showOptional can skip it on later checks.
            prefs.edit().putInt("dismissed_version_code", version.optInt("version_code", 0)).apply();
            updatePanel.setVisibility(View.GONE);
        });
    }

    private void showDownload(AppUpdateDownload.Snapshot snapshot) {
        if (offeringUpdate) return;
        updateLater.setVisibility(View.GONE);
        // The panel hides only when idle and not required, so a required update keeps it visible.
        updatePanel.setVisibility(snapshot.stage == AppUpdateDownload.Stage.IDLE && !requiredLock
                ? View.GONE : View.VISIBLE);
        switch (snapshot.stage) {
            case DOWNLOADING:
                updateText.setText(getString(R.string.update_download_progress, snapshot.percent));
                // No button while the download is running, waiting or verifying.
                setUpdateAction(0, null);
                break;
            case PAUSED:
                updateText.setText(getString(R.string.update_download_waiting) + " "
                        + getString(R.string.update_download_progress, snapshot.percent));
                setUpdateAction(0, null);
                break;
            case VERIFYING:
                updateText.setText(R.string.update_verifying);
                setUpdateAction(0, null);
                break;
            case FAILED:
                updateText.setText(R.string.update_download_failed);
                setUpdateAction(R.string.retry_update, view -> download.retry());
                break;
            case READY:
                updateText.setText(R.string.update_download_ready);
                setUpdateAction(R.string.update_install_now, view -> install());
                break;
            default:
                break;
        }
    }

    private void install() {
        // PERMISSION_REQUIRED and FAILED change the panel text; any other result leaves it
        // unchanged.
        AppUpdateDownload.InstallResult result = download.install(this);
        if (result == AppUpdateDownload.InstallResult.PERMISSION_REQUIRED) {
            updateText.setText(R.string.update_install_permission_message);
            // Opens this app's entry in the unknown-sources settings, using a "package:" Uri built
            // from the package name.
            setUpdateAction(R.string.update_open_settings, view -> startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()))));
        } else if (result == AppUpdateDownload.InstallResult.FAILED) {
            updateText.setText(R.string.update_install_failed);
        }
    }

    private void setUpdateAction(int label, View.OnClickListener action) {
        // Label 0 hides the button and, with a null action, clears its old click listener.
        updateAction.setVisibility(label == 0 ? View.GONE : View.VISIBLE);
        if (label != 0) updateAction.setText(label);
        updateAction.setOnClickListener(action);
    }

    private int installedVersionCode() {
        try {
            // A missing package reads as 0, so any positive remote version counts as newer.
            return (int) download.installedVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // Views made in code

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(color(R.color.dola_background));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(root);
        // The add helpers append to content, which points at each part in turn while it is built.
        content = root;
        addText(R.string.app_name, 24, true).setTextColor(color(R.color.dola_deep_green));
        statusView = addText("", 14, false);
        statusView.setVisibility(View.GONE);
        // The update panel sits between the status line and `content`, so it stays visible on
        // every screen.
        updatePanel = new LinearLayout(this);
        updatePanel.setOrientation(LinearLayout.VERTICAL);
        updatePanel.setVisibility(View.GONE);
        root.addView(updatePanel);
        // Points the helpers at the panel so the update text and both buttons are added inside it.
        content = updatePanel;
        updateText = addText("", 15, true);
        updateAction = addButton("", null);
        updateLater = addButton(getString(R.string.later), null);
        // The final `content` is the area that later screens clear and refill.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        setContentView(scroll);
    }

    private void showSubScreen(int title) {
        inSubScreen = true;
        content.removeAllViews();
        // The back button goes through goBack, so it obeys the required-update lock too.
        addButton(getString(R.string.back), view -> goBack());
        addText(title, 20, true);
    }

    /**
     * 0 stands for no message: the line is hidden and its old text is kept but not shown.
     */
    private void setStatus(int message) {
        statusView.setVisibility(message == 0 ? View.GONE : View.VISIBLE);
        if (message != 0) statusView.setText(message);
    }

    private TextView addText(int text, float size, boolean bold) {
        return addText(getString(text), size, bold);
    }

    private TextView addText(CharSequence text, float size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color(R.color.dola_deep_green));
        // Keeps the current typeface and only adds the bold style.
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(6));
        content.addView(view);
        return view;
    }

    private EditText addInput(int hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextColor(color(R.color.dola_deep_green));
        content.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }

    private TextView addButton(CharSequence label, View.OnClickListener action) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color(R.color.dola_green));
        background.setCornerRadius(dp(12));
        button.setBackground(background);
        button.setPadding(dp(20), dp(12), dp(20), dp(12));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        content.addView(button, params);
        return button;
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            // Arguments alternate key and value, for example json("trigger", "connect") gives
            // {"trigger":"connect"}.
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception ignored) {
            // Keys are constant strings, so put() cannot fail here.
        }
        return object;
    }

    /** Context.getColor needs API 23; the app runs from API 21, which has only this form. */
    @SuppressWarnings("deprecation")
    private int color(int id) {
        return getResources().getColor(id);
    }

    private int dp(float value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 20 dp at a density of 2.0 is 40 pixels, and 12.5 at 1.5 rounds 18.75 up to 19.
        return Math.round(value * metrics.density);
    }
}
