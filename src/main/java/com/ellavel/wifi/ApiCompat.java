/*
 * Static one-line wrappers around platform methods and constructors that are newer than the
 * minimum SDK. Each wrapper carries @TargetApi for the level it needs, so the SDK check stays in
 * the caller and only the call itself lives here. They cover runtime permission checks and
 * requests, notification builders and channels, the back-invoked dispatcher and TLS SNI host
 * names. None of them holds state.
 */
package com.ellavel.wifi;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

import javax.net.ssl.SNIHostName;

/**
 * Wrappers for platform APIs newer than the minimum SDK; callers must check the SDK level first.
 */
public final class ApiCompat {
    /**
     * Returns the activity's own result, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED,
     * for a single permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int checkPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(MainActivity activity, String[] permissions, int code) {
        activity.requestPermissions(permissions, code);
    }

    /**
     * The channel id should name a channel already registered from newNotificationChannel, since
     * notifications on API 26 and later are tied to their channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static OnBackInvokedDispatcher backInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static SNIHostName sniHostName(String hostname) {
        return new SNIHostName(hostname);
    }

    public static void noOp() {
        // Intentionally empty.
    }
}
