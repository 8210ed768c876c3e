package com.ellavel.wifi.net;

import android.content.Context;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the AC auth POST over the connected Wi-Fi network, to an address resolved afresh on that
 * network. Each send() reports exactly one result, on the main thread.
 */
public final class AcAuthRequest {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private final Context context;
    private final AcPortalTlsTrust tlsTrust;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AcAuthRequest(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.tlsTrust = new AcPortalTlsTrust(this.context);
    }

    /**
     * afterWrite runs on the worker thread once the whole request is sent and before the response
     * is read. The request as a whole gets AcDetectionClient.TIMEOUT_MS, counted from this call.
     */
    public void send(final AcEndpoints endpoints, final JSONObject body, final Runnable afterWrite,
            final Callback callback) {
        if (callback == null) throw new IllegalArgumentException("Callback required");
        final long deadline = SystemClock.elapsedRealtime() + AcDetectionClient.TIMEOUT_MS;
        NETWORK.execute(new Runnable() {
            @Override public void run() {
                int status = -1;
                Exception error = null;
                try {
                    status = post(endpoints, body, afterWrite, deadline);
                } catch (Exception e) {
                    error = e;
                }
                final int result = status;
                final Exception failure = error;
                main.post(new Runnable() {
                    @Override public void run() { callback.onComplete(result, failure); }
                });
            }
        });
    }

    private int post(AcEndpoints endpoints, JSONObject body, Runnable afterWrite, long deadline)
            throws Exception {
        Network wifi = AcDetectionClient.findConnectedWifi(context);
        if (wifi == null) throw new NoWifiException();
        URL url = new URL(endpoints.authUrl());
        InetAddress address = FreshWifiDns.resolve(wifi, url.getHost()).get(0);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // bindSocket(Socket) arrived in API 23; before it the network's factory gives an
        // unconnected socket already bound to the network.
        boolean bind = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        try (Socket socket = bind ? new Socket() : wifi.getSocketFactory().createSocket()) {
            if (bind) wifi.bindSocket(socket);
            return AcPortalResolvedRequest.post(socket, url, address, bytes,
                    tlsTrust.forEndpoint(url), () -> {
                        // The cap at TIMEOUT_MS keeps the int cast exact.
                        long remaining = deadline - SystemClock.elapsedRealtime();
                        if (remaining <= 0L) throw new SocketTimeoutException("AC auth timed out");
                        return (int) Math.min(AcDetectionClient.TIMEOUT_MS, remaining);
                    }, afterWrite);
        }
    }

    /** status > 0 with a null error on a response; -1 with the failure otherwise. */
    public interface Callback { void onComplete(int status, Exception error); }

    /** The failure reported when no connected Wi-Fi network exists; told apart with instanceof. */
    public static final class NoWifiException extends NoRouteToHostException {
        NoWifiException() { super("No connected Wi-Fi"); }
    }
}
