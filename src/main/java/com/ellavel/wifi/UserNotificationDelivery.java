/*
 * Fetches the first page of the user's notifications from the server and posts system
 * notifications for unread items newer than a per-phone cursor, and registers a periodic
 * background job that repeats the fetch. refresh checks the input and the session, validates the
 * unread count and hands the items to deliver, which posts up to three and advances the cursor
 * only if nothing blocked posting. Shared preferences hold the cursor, the set of posted ids and a
 * generation counter. cancel bumps the generation, so a fetch that started before it reports -1
 * instead of delivering. One lock serialises scheduling, delivery, dismissal and cancellation.
 */
package com.ellavel.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.ellavel.wifi.net.ApiClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserNotificationDelivery {

    /**
     * Receives the validated unread count, or -1 when the input, the response or the session check
     * fails.
     */
    public interface Callback {
        void onComplete(int unreadCount);
    }

    private static final String PREFS = "dola_user_notification_delivery";
    private static final String APP_PREFS = "dola_app";
    private static final String PREF_TOKEN = "access_token";
    private static final String PREF_PHONE = "phone";
    private static final String CURSOR_PREFIX = "cursor_";
    private static final String GENERATION = "generation";
    private static final String POSTED_IDS = "posted_ids";
    private static final String CHANNEL_ID = "dola_global_notifications";
    private static final String TAG_PREFIX = "dola_global_notification_";
    /**
     * Fixed id that lets schedule detect an already registered job and lets cancel remove it.
     */
    private static final int JOB_ID = 1146047553;
    /**
     * Fifteen minutes, 900000 ms, which is the shortest period JobScheduler accepts for periodic
     * jobs on recent Android releases.
     */
    private static final long PERIOD_MS = 15L * 60L * 1000L;
    /**
     * Items past this cap are not posted, and if the loop completes the cursor still moves past
     * them.
     */
    private static final int MAX_POSTS_PER_REFRESH = 3;
    /**
     * Guards the read-modify-write of the preference values and the posting or cancelling of
     * notifications, so concurrent refreshes, dismissals and cancels do not overwrite each other's
     * updates.
     */
    private static final Object LOCK = new Object();

    private UserNotificationDelivery() {
    }

    public static void refresh(Context context, String token, String phone, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback is required");
        }
        // Missing input is reported as -1 at once, without a network request.
        if (context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(phone)) {
            callback.onComplete(-1);
            return;
        }
        Context app = applicationContext(context);
        // The generation is read before the request, so a cancel that runs while the request is in
        // flight makes the session check below fail.
        final int generation = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(GENERATION, 0);
        new ApiClient(app).request("GET", "/notifications?page=1&per_page=15", null, token, new ApiClient.Callback() {
            @Override public void onComplete(ApiClient.Result result) {
                // The session check also compares the stored token and phone, so a response that
                // arrives after a logout or an account switch is dropped.
                if (result == null || !result.ok() || result.data == null ||
                        !isCurrentSession(app, token, phone, generation)) {
                    callback.onComplete(-1);
                    return;
                }
                JSONArray items = result.data.optJSONArray("items");
                Object unreadValue = result.data.opt("unread_count");
                if (items == null || !(unreadValue instanceof Number)) {
                    callback.onComplete(-1);
                    return;
                }
                Number unreadNumber = (Number) unreadValue;
                // The range is checked on the double before converting, because intValue would
                // silently clamp or wrap an out-of-range value.
                if (unreadNumber.doubleValue() < 0 || unreadNumber.doubleValue() > Integer.MAX_VALUE) {
                    callback.onComplete(-1);
                    return;
                }
                int unreadCount = unreadNumber.intValue();
                // Rejects fractional counts: 3.5 passes the range check and converts to 3, but 3.5
                // != 3, so the callback gets -1.
                if (unreadNumber.doubleValue() != unreadCount) {
                    callback.onComplete(-1);
                    return;
                }
                // A posting failure is swallowed, so the caller still receives the validated
                // count.
                try {
                    deliver(app, phone, items, unreadCount);
                } catch (RuntimeException ignored) {
                    // A failure while posting notifications does not change the reported count.
                }
                callback.onComplete(unreadCount);
            }
        });
    }

    /**
     * Registers the periodic job only while a token and phone are stored. An already pending job
     * is left as it is, so its period is not restarted.
     */
    public static void schedule(Context context) {
        if (context == null) return;
        Context app = applicationContext(context);
        SharedPreferences prefs = app.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, "");
        String phone = prefs.getString(PREF_PHONE, "");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(phone)) return;

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        synchronized (LOCK) {
            try {
                // getPendingJob exists only from API 24; older releases scan every pending job for
                // the id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (scheduler.getPendingJob(JOB_ID) != null) return;
                } else {
                    for (JobInfo job : scheduler.getAllPendingJobs()) {
                        if (job.getId() == JOB_ID) return;
                    }
                }
                JobInfo job = new JobInfo.Builder(JOB_ID,
                        new ComponentName(app, UserNotificationJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(PERIOD_MS)
                        .build();
                scheduler.schedule(job);
            } catch (SecurityException ignored) {
                // Scheduling was refused; the job is simply not registered.
            }
        }
    }

    /**
     * Stops the job, removes every posted notification by its tag, increments the generation and
     * forgets the posted ids. The per-phone cursor is kept, so signing in again with the same
     * phone does not re-post old items.
     */
    public static void cancel(Context context) {
        if (context == null) return;
        Context app = applicationContext(context);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        synchronized (LOCK) {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            NotificationManager manager = manager(app);
            Set<String> postedIds = prefs.getStringSet(POSTED_IDS, null);
            if (manager != null && postedIds != null) {
                for (String id : postedIds) {
                    manager.cancel(TAG_PREFIX + id, 0);
                }
            }
            prefs.edit()
                    .putInt(GENERATION, prefs.getInt(GENERATION, 0) + 1)
                    .remove(POSTED_IDS)
                    .apply();
        }
    }

    /**
     * Ids of zero or below are ignored; deliver posts only ids above the cursor, which starts at
     * 0.
     */
    public static void dismiss(Context context, long notificationId) {
        if (context == null || notificationId <= 0) return;
        Context app = applicationContext(context);
        synchronized (LOCK) {
            NotificationManager manager = manager(app);
            if (manager != null) manager.cancel(TAG_PREFIX + notificationId, 0);
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and written back.
            Set<String> postedIds = new HashSet<>(prefs.getStringSet(POSTED_IDS, new HashSet<>()));
            postedIds.remove(String.valueOf(notificationId));
            prefs.edit().putStringSet(POSTED_IDS, postedIds).apply();
        }
    }

    /**
     * Runs under the lock. The first pass finds the highest id; the second posts unread items
     * above the old cursor; the final write saves the posted ids and, only on completion, the new
     * cursor.
     */
    private static void deliver(Context context, String phone, JSONArray items, int unreadCount) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cursorKey = CURSOR_PREFIX + phone;
            // Items without an id read as 0, so they can never move past the cursor.
            long cursor = prefs.getLong(cursorKey, 0L);
            long maxId = cursor;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                maxId = Math.max(maxId, item.optLong("id", 0L));
            }
            // Example: with cursor 40 and ids 38, 41 and 45, maxId becomes 45 and delivery
            // continues; if every id is 40 or less, it returns without writing anything.
            if (maxId <= cursor) return;

            NotificationManager manager = manager(context);
            boolean canNotify = canNotify(context, manager);
            Set<String> postedIds = new HashSet<>(prefs.getStringSet(POSTED_IDS, new HashSet<>()));
            boolean completed = true;
            int postsThisRefresh = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                long id = item.optLong("id", 0L);
                // Items at or below the cursor, or already marked read on the server, are skipped.
                if (id <= cursor || item.optBoolean("is_read", false)) continue;
                if (!canNotify) {
                    // Notifications are blocked; leave the cursor so unread items are retried later.
                    completed = false;
                    break;
                }
                // The loop continues instead of breaking so that a later blocked item can still
                // clear completed.
                if (postsThisRefresh >= MAX_POSTS_PER_REFRESH) continue;
                String title = item.optString("title", "");
                String body = item.optString("body", "");
                // An item with neither title nor body is skipped, but its id was already counted
                // in maxId, so it is passed over for good.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) continue;
                try {
                    String tag = TAG_PREFIX + id;
                    Notification notification = buildNotification(context, title, body, unreadCount);
                    manager.notify(tag, 0, notification);
                    postedIds.add(String.valueOf(id));
                    postsThisRefresh++;
                } catch (SecurityException ignored) {
                    // Keep this unread notification eligible for a future refresh.
                    completed = false;
                    break;
                }
            }
            // Posted ids are saved even when delivery stops early, so cancel and dismiss can still
            // remove those notifications.
            SharedPreferences.Editor editor = prefs.edit().putStringSet(POSTED_IDS, postedIds);
            if (completed) {
                editor.putLong(cursorKey, maxId);
            }
            editor.apply();
        }
    }

    /**
     * Besides checking the runtime permission, the app-wide switch and the channel importance,
     * this creates the channel on Android 8 and later, so it must run before any notify call that
     * uses CHANNEL_ID.
     */
    private static boolean canNotify(Context context, NotificationManager manager) {
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel existing = manager.getNotificationChannel(CHANNEL_ID);
            if (existing != null && existing.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifications_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        return true;
    }

    private static Notification buildNotification(Context context, String title, String body, int unreadCount) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_notifications", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Every notification shares request code 11001 and the same intent, so they resolve to one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 11001, intent, flags);

        // Android 8 and later require a channel id, which canNotify has already created.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.header_bell)
                .setContentTitle(TextUtils.isEmpty(title)
                        ? context.getString(R.string.notifications_title) : title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setNumber(unreadCount);
        return builder.build();
    }

    /**
     * True only when no cancel has happened since the fetch started and the stored token and phone
     * still match the ones the fetch used.
     */
    private static boolean isCurrentSession(Context context, String token, String phone, int generation) {
        SharedPreferences app = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences delivery = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return generation == delivery.getInt(GENERATION, 0)
                && token.equals(app.getString(PREF_TOKEN, ""))
                && phone.equals(app.getString(PREF_PHONE, ""));
    }

    /**
     * Falls back to the given context when it has no application context.
     */
    private static Context applicationContext(Context context) {
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
