/*
 * Reads the base URL from the "dola_app" preferences on the caller's thread, then runs the HTTP
 * exchange on a shared worker pool and posts the Result back through a main-looper Handler.
 * execute() joins the base and path, sends an optional JSON body with an optional bearer token,
 * and reads the body capped at MAX_RESPONSE_BYTES. parse() accepts only a {"code","message"}
 * envelope as trusted. Any Exception on the way becomes Result(0, false, -1, null), so callers
 * check ok() rather than catching anything.
 */
package com.ellavel.wifi.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Calls the app server. The base URL is the dola_app setting api_base_url, else a built-in
 * placeholder. Each request() reports exactly one Result, on the main thread.
 */
public final class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://api.example/";
    /**
     * Applied separately to connecting and to each read, so a slow but steady response can take
     * longer than this in total.
     */
    private static final int TIMEOUT_MS = 15_000;
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Static, so every ApiClient shares the same threads; a cached pool starts a thread whenever
     * none is idle.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    public interface Callback { void onComplete(Result result); }

    public static final class Result {
        /** 0 when no HTTP status was received. */
        public final int httpStatus;
        /** True when the body was the server's envelope {"code","message","data"}. */
        public final boolean trusted;
        /** The envelope's data object, or null. */
        public final JSONObject data;
        /**
         * Kept private and read only through ok(); it is -1 whenever the body was not a trusted
         * envelope.
         */
        private final int code;

        private Result(int httpStatus, boolean trusted, int code, JSONObject data) {
            this.httpStatus = httpStatus;
            this.trusted = trusted;
            this.code = code;
            this.data = data;
        }

        /**
         * Example: status 200, trusted, code 0 gives true; status 200 with code 5, or status 0
         * after a failure, gives false.
         */
        public boolean ok() {
            return trusted && code == 0 && httpStatus >= 200 && httpStatus < 300;
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void request(final String method, final String path, final JSONObject body,
                        final String token, final Callback callback) {
        if (callback == null) throw new IllegalArgumentException("Callback required");
        // Read before the work is scheduled, so changing the setting afterwards does not affect a
        // request already made.
        final String base = context.getSharedPreferences("dola_app", Context.MODE_PRIVATE)
                .getString("api_base_url", DEFAULT_BASE_URL);
        NETWORK.execute(new Runnable() {
            @Override public void run() {
                // execute turns every Exception into a Result, so each request ends in one posted
                // callback.
                final Result result = execute(base, method, path, body, token);
                main.post(new Runnable() {
                    @Override public void run() { callback.onComplete(result); }
                });
            }
        });
    }

    private static Result execute(String base, String method, String path, JSONObject body,
                                  String token) {
        HttpURLConnection c = null;
        try {
            String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
            c = (HttpURLConnection) new URL(root + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = c.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = c.getResponseCode();
            // A 4xx or 5xx body comes from the error stream, which can be null; an empty text then
            // fails to parse and gives an untrusted Result that still carries the real status.
            InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return parse(status, stream == null ? "" : read(stream));
        } catch (Exception e) {
            // This also covers a body over the size cap, so httpStatus is 0 there even though a
            // status was received.
            return new Result(0, false, -1, null);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static Result parse(int status, String text) {
        try {
            JSONObject root = new JSONObject(text);
            // Only a value parsed as an Integer qualifies, so a code parsed as a Long or Double
            // leaves the body untrusted.
            Object code = root.opt("code");
            // Only an integral code and a string message make the body the server's envelope.
            if (!(code instanceof Integer) || !(root.opt("message") instanceof String)) {
                return new Result(status, false, -1, null);
            }
            // A missing or non-object "data" gives null here while the Result stays trusted.
            return new Result(status, true, (Integer) code, root.optJSONObject("data"));
        } catch (Exception e) {
            return new Result(status, false, -1, null);
        }
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream input = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Checked before writing, so at most MAX_RESPONSE_BYTES are kept: with 1,048,000
                // bytes buffered, a read of 4,096 fails because 1,048,000 > 1,048,576 − 4,096.
                if (buffer.size() > MAX_RESPONSE_BYTES - read) throw new Exception("Too large");
                buffer.write(chunk, 0, read);
            }
            // Decoded once at the end, so a UTF-8 character split across two chunks still decodes
            // correctly.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
