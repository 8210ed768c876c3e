/*
 * Base class for Robolectric tests that run the app against two local stub servers. Before each
 * test it starts the app-server and AC-gateway stubs on free ports, writes their URLs into the
 * "dola_app" preferences the app reads, clears the ConnectionDiagnostics singleton and installs a
 * hostname verifier. After each test it stops both stubs. Helpers drive the UI by finding views
 * through their visible text or hint, pump the main looper while background replies arrive, and
 * fake a connected Wi-Fi network. The JvmNetwork shadow routes Network DNS and connections to the
 * JVM's own.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellavel.wifi.diagnostics.ConnectionDiagnostics;
import com.ellavel.wifi.stubs.AcGatewayStub;
import com.ellavel.wifi.stubs.AppServerStub;
import com.ellavel.wifi.stubs.StartApp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app against both stand-ins, with the settings pointing at them. The test host lacks
 * what a device gives (network DNS, a hostname verifier), so the pieces below stand in for those.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.JvmNetwork.class)
public abstract class AppHarness {
    /**
     * The national number that signedIn types, "84 123 4567", with spaces removed and "258" in
     * front.
     */
    static final String PHONE = "258841234567";
    static final String AC_ID = "aa:bb:cc:dd:ee:ff";

    final Context app = RuntimeEnvironment.getApplication();
    AppServerStub server;
    AcGatewayStub gateway;

    @Before public void startStandIns() throws Exception {
        // The build must set the wifi.stubs and wifi.fixtures system properties; Paths.get fails
        // when either is null.
        Path stubs = Paths.get(System.getProperty("wifi.stubs"));
        // Port 0 lets each stub pick a free port; baseUrl() and authUrl() report the chosen port.
        server = AppServerStub.start(stubs.resolve("app-server-seed.json"), 0);
        gateway = AcGatewayStub.start(stubs, AC_ID, fixture("update.apk"), 0);
        // commit() writes synchronously, so the URLs are stored before any activity reads them.
        prefs().edit().putString("api_base_url", server.baseUrl())
                .putString("ac_auth_url", gateway.authUrl()).commit();
        // The journal is one per process; each test is a new process.
        Field instance = ConnectionDiagnostics.class.getDeclaredField("instance");
        // setAccessible allows the write whatever the field's visibility; a static field takes
        // null as its target object.
        instance.setAccessible(true);
        instance.set(null, null);
        // A device checks the certificate's names; the JVM's default verifier refuses all.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0])
                        .getSubjectAlternativeNames()) {
                    // Each alternative name is a [type, value] list; only the value is compared,
                    // ignoring case, and the type is not checked.
                    if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
                }
            } catch (Exception ignored) {
                // Unverified.
            }
            // Reached with no match, or after an exception such as a certificate with no
            // alternative names, where the loop gets null.
            return false;
        });
    }

    @After public void stopStandIns() {
        server.stop();
        gateway.stop();
    }

    static Path fixture(String name) {
        return Paths.get(System.getProperty("wifi.fixtures"), name);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("dola_app", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return.
     */
    ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Only clicks the login button; the caller waits for the outcome.
     */
    MainActivity signIn(String national, String password) {
        MainActivity activity = open().get();
        type(activity, R.string.phone_hint, national);
        type(activity, R.string.password_hint, password);
        click(activity, activity.getString(R.string.login_button));
        return activity;
    }

    MainActivity signedIn() {
        MainActivity activity = signIn("84 123 4567", "secret123");
        // The logout label appearing is taken as proof that the sign-in reply was handled.
        waitUntil(() -> shows(activity, R.string.logout));
        return activity;
    }

    /** Runs the main looper until the condition holds, as the stand-ins answer on other threads. */
    static void waitUntil(BooleanSupplier condition) {
        // 500 rounds of a 20 ms sleep allow about ten seconds, plus the time spent running queued
        // tasks.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks queued on the main looper, such as the callbacks ApiClient posts back
            // from its workers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    static boolean shows(Activity activity, int text) {
        return screen(activity).contains(activity.getString(text));
    }

    static String screen(Activity activity) {
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return StartApp.screenText(activity) + (dialog != null && dialog.isShowing()
                ? StartApp.screenText(dialog.getWindow().getDecorView()) : "");
    }

    /** Clicks the shown view with this text, in the latest open dialog first. */
    static void click(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), text, false) : null;
        if (found == null) found = find(activity.getWindow().getDecorView(), text, false);
        assertTrue("No view shows " + text, found != null);
        found.performClick();
        // Idling after the click runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * If no field shows this hint, find returns null and setText throws.
     */
    static void type(Activity activity, int hint, String value) {
        ((EditText) find(activity.getWindow().getDecorView(), activity.getString(hint), true)).setText(value);
    }

    private static View find(View view, String text, boolean input) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Input mode matches an EditText by its hint; otherwise any TextView, EditText included,
        // matches by its text. The search is depth-first and returns the first match in child
        // order.
        if (input ? view instanceof EditText && text.contentEquals(((EditText) view).getHint())
                : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, input);
            if (found != null) return found;
        }
        return null;
    }

    /** A connected Wi-Fi network as the only network (netId 1 = TYPE_WIFI, see ANDROID-BUILD.md). */
    Network connectWifi() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Clearing first removes the default networks, so the Wi-Fi network added here is the only
        // one.
        shadowOf(cm).clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(wifi, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The TRANSPORT_WIFI capability lets code that checks transports see this network as
        // Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        return wifi;
    }

    /** Network's DNS and connections use libcore calls the JVM lacks; these use the JVM's. */
    @Implements(Network.class)
    public static class JvmNetwork extends ShadowNetwork {
        @Implementation protected InetAddress[] getAllByName(String host) throws IOException {
            // Uses the host's resolver rather than a per-network one, so FreshWifiDns resolves the
            // stub host through the JVM in tests.
            return InetAddress.getAllByName(host);
        }

        @Implementation protected URLConnection openConnection(URL url) throws IOException {
            // The connection follows the JVM's default route and is not tied to this network.
            return url.openConnection();
        }
    }
}
