/*
 * Asks the AC portal, over the connected Wi-Fi network rather than the default route, which access
 * controller serves it, and reports the answer once on the main thread. detect creates an Attempt
 * whose single deadline is shared by a main-thread timeout and a worker on a shared cached pool.
 * Whichever of them calls finish first wins, and the other result is dropped. The worker fetches
 * the detect URL from the current endpoints and caps the body size. parseResponse and parseFields
 * then turn the text into an IDENTIFIED result or a failure outcome.
 */
package com.ellavel.wifi.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ellavel.wifi.SubscriptionPurchasePolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AcDetectionClient {

    /**
     * Overall budget for one detect call, shared by the main-thread timeout and every socket
     * timeout derived from Attempt.deadline.
     */
    public static final long TIMEOUT_MS = 10_000L;
    /**
     * Caps the body at 16384 bytes; a response that would grow past it is reported as UNAVAILABLE.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private final Context context;
    private final AcPortalTlsTrust tlsTrust;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a worker thread sees replacements made by updateEndpoints; execute reads it once
     * per attempt.
     */
    private volatile AcEndpoints endpoints = AcEndpoints.fallback();

    public AcDetectionClient(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        // Prefers the application context, keeping the caller's context only when
        // getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.tlsTrust = new AcPortalTlsTrust(this.context);
    }

    public void updateEndpoints(AcEndpoints endpoints) {
        // Null resets to the built-in fallback, so endpoints is never null.
        this.endpoints = endpoints != null ? endpoints : AcEndpoints.fallback();
    }

    public AcEndpoints endpoints() {
        return endpoints;
    }

    public void detect(Callback callback) {
        if (callback == null) throw new IllegalArgumentException("Callback required");
        Attempt attempt = new Attempt(callback);
        // The timeout is armed before the work is queued, so a worker that is slow to start still
        // ends in a TIMEOUT callback after 10 seconds.
        main.postDelayed(attempt.timeout, TIMEOUT_MS);
        NETWORK.execute(new Runnable() {
            @Override public void run() {
                attempt.finish(execute(attempt));
            }
        });
    }

    private Result execute(Attempt attempt) {
        HttpsURLConnection c = null;
        try {
            Network wifi = findConnectedWifi(context);
            if (wifi == null) return Result.failed(Outcome.NO_WIFI);
            // Called only for its check: it throws when the deadline has passed or the timeout
            // already finished the attempt, which lands in the catch below.
            attempt.remainingMillis();

            URL url = new URL(endpoints.detectUrl());
            c = (HttpsURLConnection) wifi.openConnection(url);
            // Published so the timeout runnable can disconnect it.
            attempt.connection = c;
            tlsTrust.apply(c, url);
            // Redirects are not followed; a 3xx status falls outside 200–299 and yields
            // UNAVAILABLE.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            // Each socket timeout is what remains of the shared deadline, capped at 10000 ms.
            c.setConnectTimeout(attempt.remainingMillis());
            c.setReadTimeout(attempt.remainingMillis());
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept", "application/json");
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) return Result.failed(Outcome.UNAVAILABLE);

            InputStream stream = c.getInputStream();
            byte[] bytes;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                while (true) {
                    // Shrink the read timeout to whatever is left of the overall deadline.
                    c.setReadTimeout(attempt.remainingMillis());
                    int read = stream.read(chunk);
                    if (read == -1) break;
                    // Written as size > cap − read. With 14336 bytes buffered, a 2048-byte chunk
                    // reaches exactly 16384 and is kept, while any further byte is rejected.
                    if (buffer.size() > MAX_RESPONSE_BYTES - read) return Result.failed(Outcome.UNAVAILABLE);
                    buffer.write(chunk, 0, read);
                }
                bytes = buffer.toByteArray();
            } finally {
                stream.close();
            }
            // Rechecks the deadline before parsing; an expired attempt goes to the catch instead.
            attempt.remainingMillis();
            return parseResponse(new String(bytes, UTF8));
        } catch (Exception e) {
            // Any failure, including the Expired IOException, counts as TIMEOUT when the deadline
            // has passed and as UNAVAILABLE otherwise; finish discards it if the timeout already
            // reported.
            return Result.failed(SystemClock.elapsedRealtime() >= attempt.deadline
                    ? Outcome.TIMEOUT : Outcome.UNAVAILABLE);
        } finally {
            if (c != null) c.disconnect();
            // Cleared after disconnecting, so a later timeout finds nothing left to disconnect.
            attempt.connection = null;
        }
    }

    /**
     * Requires a JSON object whose data member is itself an object. Missing keys, a non-object
     * data value or malformed JSON all end as UNAVAILABLE.
     */
    static Result parseResponse(String body) {
        try {
            JSONObject root = new JSONObject(body);
            Object data = root.get("data");
            if (!(data instanceof JSONObject)) return Result.failed(Outcome.UNAVAILABLE);
            String id = parseFields(root.get("code"), root.get("message"), ((JSONObject) data).get("ac_id"));
            return id != null ? new Result(Outcome.IDENTIFIED, id)
                    : Result.failed(Outcome.UNAVAILABLE);
        } catch (Exception ignored) {
            return Result.failed(Outcome.UNAVAILABLE);
        }
    }

    static String parseFields(Object code, Object message, Object acId) {
        // Accepts only a numeric code equal to zero (0 and 0.0 both pass), a message of exactly
        // "success" and a string ac_id; anything else returns null.
        if (!(code instanceof Number) || ((Number) code).doubleValue() != 0.0d || !(message instanceof String)
                || !"success".equals(message) || !(acId instanceof String)) return null;
        // A null from normalizeAcId also makes parseResponse report UNAVAILABLE.
        return SubscriptionPurchasePolicy.normalizeAcId((String) acId);
    }

    static Network findConnectedWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            // Returns the first network that has Wi-Fi transport, has no VPN transport and whose
            // NetworkInfo reports connected. A VPN that also lists Wi-Fi transport is skipped.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    NetworkInfo info = cm.getNetworkInfo(network);
                    if (info != null && info.isConnected()) return network;
                }
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    public enum Outcome {
        IDENTIFIED,
        NO_WIFI,
        UNAVAILABLE,
        TIMEOUT
    }

    public interface Callback { void onComplete(Result result); }

    /**
     * acId is set only for IDENTIFIED; failed() leaves it null.
     */
    public static final class Result {
        public final Outcome outcome;
        public final String acId;
        private Result(Outcome outcome, String acId) {
            this.outcome = outcome;
            this.acId = acId;
        }
        static Result failed(Outcome outcome) { return new Result(outcome, null); }
    }

    private final class Attempt {
        final AtomicBoolean completed = new AtomicBoolean();
        /**
         * Fixed at creation, alongside the main-thread timeout posted with the same 10-second
         * delay.
         */
        final long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        final Callback callback;
        volatile HttpsURLConnection connection;
        final Runnable timeout = new Runnable() {
            @Override public void run() {
                finish(Result.failed(Outcome.TIMEOUT));
                // Disconnect is moved off the main thread, where Android forbids network
                // operations, to end a worker still holding the connection.
                NETWORK.execute(new Runnable() {
                    @Override public void run() {
                        HttpsURLConnection current = connection;
                        if (current != null) current.disconnect();
                    }
                });
            }
        };

        Attempt(Callback callback) { this.callback = callback; }

        void finish(final Result result) {
            // compareAndSet lets only the first caller through, so the callback runs once and the
            // later worker result or timeout is ignored.
            if (!completed.compareAndSet(false, true)) return;
            // Matters only when the worker wins; called from inside the timeout itself, it removes
            // nothing.
            main.removeCallbacks(timeout);
            main.post(new Runnable() {
                @Override public void run() { callback.onComplete(result); }
            });
        }

        /**
         * Throws IOException once the attempt is finished or expired. Otherwise it returns the
         * remaining time capped at TIMEOUT_MS, which keeps the int cast in range; with 3500 ms
         * left it returns 3500.
         */
        int remainingMillis() throws IOException {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (completed.get() || remaining <= 0L) throw new IOException("Expired");
            return (int) Math.min(TIMEOUT_MS, remaining);
        }
    }
}
