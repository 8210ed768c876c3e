/*
 * Keeps a device-local queue of connection events in private SharedPreferences and uploads them in
 * batches to '/connection-logs' with the current session token. Attempt builds each event and
 * hands it to enqueue. Queue reads, writes and upload bookkeeping run as tasks on one
 * single-thread executor, which serializes access to store, inFlight, retryAfter, retryScheduled
 * and isolateRejectedEvents without locks. A flush is triggered by construction, setSession, each
 * enqueue, each successful or permanently rejected upload, and each retry. Only records whose
 * owner matches the session account are sent.
 */
package com.ellavel.wifi.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ellavel.wifi.net.ApiClient;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable, best-effort journal of connection events. */
public final class ConnectionDiagnostics {
    private static final String FILE = "dola_connection_diagnostics";
    private static final String QUEUE = "queue";
    private static final long RETRY_MS = ConnectionDiagnosticPolicy.RETRY_MS;
    private static final int BATCH = ConnectionDiagnosticPolicy.BATCH_SIZE;
    /**
     * Volatile so the unlocked fast path in get sees a fully built instance.
     */
    private static volatile ConnectionDiagnostics instance;

    private final Context context;
    private final ApiClient api;
    /**
     * The only thread that may touch store and the upload state fields below.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used only to time delayed retries; the retry work itself hops back to the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced as one immutable pair so readers never see one account's name with another's token.
     */
    private volatile Session session = new Session(null, null);
    /**
     * Null until the constructor's task opens it; enqueue tasks queue behind that task on the same
     * thread.
     */
    private SharedPreferences store;
    /**
     * Prevents a second batch from being sent while one upload is outstanding.
     */
    private boolean inFlight;
    private boolean retryScheduled;
    /**
     * Wall-clock time before which no upload starts; 0 means no wait.
     */
    private long retryAfter;
    /**
     * Set after a permanent rejection so batches carry one event each, letting the rejected event
     * be dropped alone.
     */
    private boolean isolateRejectedEvents;

    private ConnectionDiagnostics(Context source) {
        // Only the application context is kept, so the singleton never holds a shorter-lived
        // context.
        Context application = source.getApplicationContext();
        if (application == null)
            throw new IllegalArgumentException("Application context is required");
        context = application;
        api = new ApiClient(context);
        worker.execute(new Runnable() { @Override public void run() {
            store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            flushOnWorker();
        }});
    }

    /**
     * Double-checked locking; once an instance exists the context argument is ignored.
     */
    public static ConnectionDiagnostics get(Context context) {
        // Invariant: application is non-null for every returned instance.
        ConnectionDiagnostics current = instance;
        if (current != null) return current;
        synchronized (ConnectionDiagnostics.class) {
            if (instance == null) instance = new ConnectionDiagnostics(context);
            return instance;
        }
    }

    /** Bind future logs and API replay to the current server session token. */
    public void setSession(String username, String token) {
        // An empty token becomes null, which flushOnWorker treats as signed out.
        session = new Session(username, token == null || token.isEmpty() ? null : token);
        flush();
    }

    public Attempt begin(String username, JSONObject conditions) {
        return new Attempt(this, username, conditions);
    }

    public void flush() {
        worker.execute(new Runnable() { @Override public void run() {
            flushOnWorker();
        }});
    }

    /**
     * Events whose account is not 4 to 18 digits are dropped before reaching the worker. The time
     * is taken here so queueing delay does not age the record.
     */
    private void enqueue(final String account, final String event) {
        if (account == null || !account.matches("[0-9]{4,18}")) return;
        final long now = System.currentTimeMillis();
        worker.execute(new Runnable() { @Override public void run() {
            try {
                JSONObject wrapped = new JSONObject();
                wrapped.put("owner", account);
                wrapped.put("stored_at", now);
                // Re-parsing stores a structured object; an unparsable string throws and the event
                // is silently lost.
                wrapped.put("event", new JSONObject(event));
                JSONArray out = readQueue();
                out.put(wrapped);
                writeQueue(trim(out));
                flushOnWorker();
            } catch (Exception ignored) {
                // A journal write must never affect login or network recovery.
            }
        }});
    }

    private JSONArray readQueue() {
        // A missing or corrupt value reads as an empty queue, which the next write makes
        // permanent.
        try { return new JSONArray(store.getString(QUEUE, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    private void writeQueue(JSONArray value) {
        if (store != null) store.edit().putString(QUEUE, value.toString()).commit();
    }

    /**
     * Entries that are not objects, lack an event object, or whose event is 120000 UTF-8 bytes or
     * more keep time 0, which isFresh rejects. Such entries are dropped along with stale ones, and
     * survivors keep their order.
     */
    private JSONArray trim(JSONArray value) {
        long now = System.currentTimeMillis();
        long[] times = new long[value.length()];
        for (int i = 0; i < value.length(); i++) {
            JSONObject item = value.optJSONObject(i);
            if (item != null && item.optJSONObject("event") != null
                    && item.optJSONObject("event").toString().getBytes(Charset.forName("UTF-8")).length < 120000)
                times[i] = item.optLong("stored_at", 0);
        }
        JSONArray fresh = new JSONArray();
        for (int index : ConnectionDiagnosticPolicy.newestFreshIndices(times, now))
            fresh.put(value.optJSONObject(index));
        return fresh;
    }

    /**
     * Each call rewrites the trimmed queue first and then sends at most one batch. Nothing is sent
     * when the store is unopened, a request is in flight, the session is signed out, or a retry
     * wait is pending.
     */
    private void flushOnWorker() {
        if (store == null || inFlight) return;
        JSONArray fresh = trim(readQueue());
        writeQueue(fresh);
        // Snapshot of the session, so the batch and its token belong to one account.
        final Session owner = session;
        if (owner.token == null || owner.account == null) return;
        long delay = retryAfter - System.currentTimeMillis();
        if (delay > 0) { scheduleRetry(delay); return; }
        final JSONArray batch = new JSONArray();
        // Takes up to BATCH owned events, or 1 while isolating, and stops before the array passes
        // 120000 bytes. For example, 20 events of 7000 bytes stop after 17, because 18 would reach
        // 126000.
        for (int i = 0, limit = isolateRejectedEvents ? 1 : BATCH;
                i < fresh.length() && batch.length() < limit; i++) {
            JSONObject wrapped = fresh.optJSONObject(i);
            if (wrapped == null
                    || !ConnectionDiagnosticPolicy.matchesOwner(wrapped.optString("owner"), owner.account, owner.token)) continue;
            try {
                // Measures the array with this event added, without altering batch when the event
                // does not fit.
                JSONArray candidate = new JSONArray(batch.toString());
                candidate.put(wrapped.optJSONObject("event"));
                if (candidate.toString().getBytes(Charset.forName("UTF-8")).length > 120000) break;
                batch.put(wrapped.optJSONObject("event"));
            } catch (Exception malformed) { /* Skip a malformed queued event. */ }
        }
        // With nothing to send, isolation mode ends so later batches return to full size.
        if (batch.length() == 0) { isolateRejectedEvents = false; return; }
        // If setSession ran meanwhile, nothing is sent under the old token and a new flush is
        // queued.
        if (session != owner) { flush(); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("request_id", UUID.randomUUID().toString());
            body.put("events", batch);
            inFlight = true;
            api.request("POST", "/connection-logs", body, owner.token, new ApiClient.Callback() {
                @Override public void onComplete(final ApiClient.Result result) {
                    // State changes are posted back to the worker rather than made on the
                    // callback's thread.
                    worker.execute(new Runnable() { @Override public void run() {
                        inFlight = false;
                        boolean permanent = ConnectionDiagnosticPolicy.isPermanentFailure(result.trusted, result.httpStatus);
                        // A success, or a permanent rejection of a one-event batch, removes the
                        // batch so it cannot block the queue.
                        if (result.ok() || ConnectionDiagnosticPolicy.discardRejectedEvent(result.trusted, result.httpStatus, batch.length())) {
                            removeSent(batch);
                            retryAfter = 0;
                            flushOnWorker();
                        } else if (permanent) {
                            // A permanently invalid event must not block all future events.
                            isolateRejectedEvents = true;
                            // Isolation is now on with no wait, so the next flush resends single
                            // events to find the rejected one.
                            retryAfter = 0;
                            flushOnWorker();
                        } else {
                            // Any other failure waits RETRY_MS; flushes before then only
                            // reschedule.
                            retryAfter = System.currentTimeMillis() + RETRY_MS;
                            scheduleRetry(RETRY_MS);
                        }
                    }});
                }
            });
        } catch (Exception serialization) {
            // Clearing inFlight keeps a failure to start the request from stalling the queue
            // forever.
            inFlight = false;
            retryAfter = System.currentTimeMillis() + RETRY_MS;
            scheduleRetry(RETRY_MS);
        }
    }

    /**
     * Removes by event_id rather than position because the queue may have changed while the
     * request was outstanding; entries without an event object are dropped too.
     */
    private void removeSent(JSONArray batch) {
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < batch.length(); i++) ids.add(batch.optJSONObject(i).optString("event_id"));
        JSONArray remaining = new JSONArray();
        JSONArray old = readQueue();
        for (int i = 0; i < old.length(); i++) {
            JSONObject wrapped = old.optJSONObject(i);
            JSONObject event = wrapped == null ? null : wrapped.optJSONObject("event");
            if (event != null && !ids.contains(event.optString("event_id"))) remaining.put(wrapped);
        }
        writeQueue(trim(remaining));
    }

    private void scheduleRetry(long delay) {
        // At most one retry is pending; further requests are ignored until it fires.
        if (retryScheduled) return;
        retryScheduled = true;
        // The delay is at least one second.
        main.postDelayed(new Runnable() { @Override public void run() {
            worker.execute(new Runnable() { @Override public void run() {
                retryScheduled = false;
                flushOnWorker();
            }});
        }}, Math.max(1000L, delay));
    }

    private static String utcNow() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and different
        // attempts may record concurrently.
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    private static final class Session {
        final String account; final String token;
        Session(String account, String token) { this.account = account; this.token = token; }
    }

    /** One connection attempt; instances are thread-safe. */
    public static final class Attempt {
        private final ConnectionDiagnostics owner;
        /**
         * Shared by every event of this attempt to group them.
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * Uses the monotonic clock, so duration_ms ignores wall-clock changes.
         */
        private final long startedAt = SystemClock.elapsedRealtime();
        private final String account;
        private final JSONObject conditions;
        /**
         * Volatile because the setter is unsynchronized while record reads it.
         */
        private volatile String authRequestId;
        /**
         * Last sequence number issued, guarded by this object's monitor.
         */
        private int sequence;

        private Attempt(ConnectionDiagnostics owner, String account, JSONObject conditions) {
            this.owner = owner;
            this.account = account; this.conditions = conditions;
        }
        public void setAuthRequestId(String value) { authRequestId = value; }
        /**
         * Merges into the conditions object passed to begin, in place, so later events carry the
         * new values.
         */
        public synchronized void updateConditions(JSONObject values) {
            if (conditions == null || values == null) return;
            try {
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conditions.put(key, values.get(key));
                }
            } catch (Exception ignored) { /* Diagnostics must not disturb connection flow. */ }
        }
        public synchronized void record(String stage, String result, String code) {
            record(stage, result, code, null);
        }
        /**
         * Each event starts as a copy of conditions, then extra keys are added, then the fixed
         * fields, which overwrite any extra key with the same name.
         */
        public synchronized void record(String stage, String result, String code, JSONObject extra) {
            int next = ConnectionDiagnosticPolicy.nextEventSequence(sequence);
            if (next == -1) return;
            try {
                JSONObject event = conditions == null ? new JSONObject() :
                        new JSONObject(conditions.toString());
                if (extra != null) {
                    Iterator<String> keys = extra.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        event.put(key, extra.get(key));
                    }
                }
                event.put("event_id", UUID.randomUUID().toString());
                event.put("attempt_id", id);
                // Advances only once the copy and merge have succeeded, so an exception there does
                // not use up a number.
                sequence = next;
                event.put("event_seq", sequence);
                event.put("occurred_at", utcNow());
                event.put("app_version", "1.1.7");
                event.put("version_code", 29);
                event.put("android_sdk", Build.VERSION.SDK_INT);
                String model = Build.MODEL == null || Build.MODEL.isEmpty() ? "unknown" : Build.MODEL;
                // The device model is scrubbed and cut to 128 UTF-8 bytes.
                event.put("device_model", ConnectionDiagnosticPolicy.limitUtf8(ConnectionDiagnosticPolicy.scrub(model), 128));
                event.put("stage", stage);
                event.put("result", result);
                if (code != null) event.put("reason_code", code);
                if (authRequestId != null) event.put("auth_request_id", authRequestId);
                // Clamped to 0..600000 ms.
                event.put("duration_ms", Math.max(0, Math.min(600000L,
                        SystemClock.elapsedRealtime() - startedAt)));
                owner.enqueue(account, event.toString());
            } catch (Exception ignored) {
                // Diagnostics must not affect connection state.
            }
        }
    }
}
