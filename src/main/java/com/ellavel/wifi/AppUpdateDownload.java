/*
 * Downloads an app update APK from either the system DownloadManager or the AC client, verifies
 * it, and reports progress to a listener as immutable snapshots. Target and start calls only queue
 * work on one worker thread. mutateTarget advances the operation gate's revision, so work captured
 * under an older revision drops out at its next isCurrent check. A fixed-delay poll runs
 * refreshSafely, which reads download state and hands finished files to verification. A verified
 * file is copied to private storage, checked for size, MD5, package, version and signers, then
 * committed and published as READY with a content URI. The target is kept in SharedPreferences and
 * restored lazily on the worker.
 */
package com.ellavel.wifi;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ellavel.wifi.net.AcAppUpdateClient;
import com.ellavel.wifi.net.AcEndpoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds only the application context, so one instance can outlive the screen that made it; close
 * is what stops its worker thread.
 */
public final class AppUpdateDownload {
    private static final String PREFS = "dola_app_update_download";
    private static final String DIRECTORY = "dola_updates";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Polling uses scheduleWithFixedDelay, so this is the gap after one refresh ends; a slow query
     * delays the next poll instead of stacking runs.
     */
    private static final long POLL_MILLIS = 800L;

    /**
     * IDLE follows a new or cleared target, PAUSED comes only from DownloadManager, VERIFYING only
     * from verifyDownloadedFile, and READY is published together with a content URI.
     */
    public enum Stage { IDLE, DOWNLOADING, PAUSED, VERIFYING, READY, FAILED }

    public enum Source { APP_SERVER, AC }

    /**
     * Every FAILED snapshot published by this code carries a value other than NONE.
     */
    public enum Error {
        NONE,
        INVALID_TARGET,
        DOWNLOAD_UNAVAILABLE,
        NETWORK,
        STORAGE,
        MISSING_FILE,
        SIZE_MISMATCH,
        CHECKSUM_MISMATCH,
        PACKAGE_MISMATCH,
        VERSION_MISMATCH,
        SIGNATURE_MISMATCH,
        UNKNOWN
    }

    /**
     * NOT_READY means there is no current verified APK, PERMISSION_REQUIRED means the app may not
     * request installs on API 26 or later, and FAILED means starting the installer threw.
     */
    public enum InstallResult { OPENED, PERMISSION_REQUIRED, FAILED, NOT_READY }

    public interface Listener {
        void onChanged(Snapshot snapshot);
    }

    public static final class Snapshot {
        public final Stage stage;
        public final Error error;
        public final long downloadedBytes;
        public final long totalBytes;
        public final int percent;
        public final int versionCode;

        private Snapshot(Stage stage, Error error, long downloadedBytes,
                         long totalBytes, int versionCode) {
            this.stage = stage;
            this.error = error;
            // Negative counts are clamped to 0 so listeners never see them.
            this.downloadedBytes = Math.max(0L, downloadedBytes);
            this.totalBytes = Math.max(0L, totalBytes);
            this.percent = AppUpdateDownloadPolicy.percent(downloadedBytes, totalBytes);
            this.versionCode = versionCode;
        }
    }

    /**
     * Static, so every instance in the process serializes enqueueing, committing and deleting in
     * the shared update directories.
     */
    private static final Object FILE_COMMIT_LOCK = new Object();

    private final Context app;
    private final DownloadManager manager;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Target mutations, starts and polls all run on this single thread, so restore, save and the
     * plain target fields are touched from it one task at a time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards observing and polling, and makes revision capture or advance atomic with submitting
     * the matching work to the worker.
     */
    private final Object observerLock = new Object();
    /**
     * Every queued task carries a revision from this gate; advanceTarget makes earlier revisions
     * stale and close shuts the gate, after which isClosed reports true.
     */
    private final AppUpdateOperationGate operationGate = new AppUpdateOperationGate();
    private volatile Listener listener;
    private boolean observing;
    private ScheduledFuture<?> polling;
    /**
     * Volatile because install and the main-thread delivery in notifyListener read it outside the
     * worker.
     */
    private volatile Snapshot snapshot = new Snapshot(Stage.IDLE, Error.NONE, 0L, 0L, 0);
    /**
     * The URI install hands out, paired with the revision it was verified under, so a later target
     * change blocks installing the old APK.
     */
    private volatile Uri verifiedUri;
    private volatile long verifiedRevision = -1L;
    /**
     * lastModified stamp of the file last published READY, used to skip re-verifying it on later
     * polls.
     */
    private long verifiedLastModified;
    /**
     * Stamp of the last file whose verification began; while the snapshot is FAILED, the same
     * stamp skips a repeat check. MIN_VALUE means none yet.
     */
    private long failedVerificationLastModified = Long.MIN_VALUE;
    private final AcAppUpdateClient acClient;
    private String url = "";
    private String md5 = "";
    private int versionCode;
    private long size;
    private Source source = Source.APP_SERVER;
    /**
     * -1 means no DownloadManager task; the value is persisted so polling can resume the same task
     * after a restart.
     */
    private long downloadId = -1L;
    /**
     * Makes restore load the saved target only once per instance.
     */
    private boolean restored;
    /**
     * True only after a target passes validation; starts and polls do nothing useful without it.
     */
    private boolean targetAccepted;

    /**
     * manager can be null if the download service is absent, which later surfaces as
     * DOWNLOAD_UNAVAILABLE for app-server targets.
     */
    public AppUpdateDownload(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context appContext = context.getApplicationContext();
        app = appContext == null ? context : appContext;
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        acClient = new AcAppUpdateClient(app);
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Snapshot getSnapshot() { return snapshot; }

    /**
     * Posts the current snapshot for the new listener, though notifyListener delivers it only
     * while observing.
     */
    public void setListener(Listener value) {
        listener = value;
        notifyListener(snapshot);
    }

    /**
     * Polls at once (delay 0) and then every POLL_MILLIS; a second resume while polling is active
     * keeps the existing schedule. Ignored after close.
     */
    public void resume() {
        synchronized (observerLock) {
            if (operationGate.isClosed()) return;
            observing = true;
            if (polling == null || polling.isCancelled()) {
                polling = worker.scheduleWithFixedDelay(
                        this::refreshSafely, 0L, POLL_MILLIS, TimeUnit.MILLISECONDS);
            }
            notifyListener(snapshot);
        }
    }

    /**
     * cancel(false) lets a running refresh finish; its snapshot is still stored but not delivered,
     * because observing is now false.
     */
    public void pause() {
        synchronized (observerLock) {
            observing = false;
            if (polling != null) polling.cancel(false);
            polling = null;
        }
    }

    /**
     * The gate is closed before anything else, so queued and running work sees its revision as
     * stale. shutdown still lets already queued tasks run, but they stop at their gate checks.
     */
    public void close() {
        operationGate.close();
        synchronized (observerLock) {
            verifiedUri = null;
            verifiedRevision = -1L;
            listener = null;
            observing = false;
            if (polling != null) polling.cancel(false);
            polling = null;
            worker.shutdown();
        }
    }

    public void setTarget(String downloadUrl, int buildCode, String expectedMd5,
                          long expectedSize) {
        setTarget(downloadUrl, buildCode, expectedMd5, expectedSize, Source.APP_SERVER);
    }

    /**
     * Runs on the worker. An invalid target publishes FAILED with INVALID_TARGET and only clears
     * targetAccepted, leaving the previous fields and saved prefs as they were. An identical
     * target just refreshes; any other target first removes the old task and files.
     */
    public void setTarget(String downloadUrl, int buildCode, String expectedMd5,
                          long expectedSize, Source downloadSource) {
        mutateTarget(() -> {
            restore();
            String cleanMd5 = AppUpdateDownloadPolicy.normalizedMd5(expectedMd5);
            // Null or any non-AC value falls back to APP_SERVER.
            Source cleanSource = downloadSource == Source.AC ? Source.AC : Source.APP_SERVER;
            if (!validTargetForSource(downloadUrl, buildCode,
                    expectedMd5, expectedSize, cleanSource)) {
                targetAccepted = false;
                verifiedUri = null;
                publish(Stage.FAILED, Error.INVALID_TARGET, 0L, 0L, buildCode);
                return;
            }
            targetAccepted = true;
            // Compared against the normalized MD5, so inputs that normalize to the same value
            // count as the same target.
            if (url.equals(downloadUrl) && versionCode == buildCode && md5.equals(cleanMd5)
                    && size == expectedSize && source == cleanSource) {
                // Captures a fresh revision, which is current because mutateTarget already
                // advanced the gate for this call.
                refreshSafely();
                return;
            }
            // Must run before the fields are overwritten, because it finds the old task and staged
            // files from the current versionCode and md5.
            removeOwnTask();
            url = downloadUrl;
            versionCode = buildCode;
            md5 = cleanMd5;
            size = expectedSize;
            source = cleanSource;
            // removeOwnTask left downloadId at -1, so the saved target records that no task exists
            // yet.
            save();
            publish(Stage.IDLE, Error.NONE, 0L, size, versionCode);
        });
    }

    /**
     * Drops the target once the installed build reaches it: with target 42, installed 42 or 43
     * clears it and installed 41 keeps it. versionCode 0, meaning no target, never clears.
     */
    public void clearIfInstalled(int installedVersionCode) {
        mutateTarget(() -> {
            restore();
            if (versionCode > 0 && installedVersionCode >= versionCode) {
                removeOwnTask();
                url = "";
                md5 = "";
                versionCode = 0;
                size = 0L;
                source = Source.APP_SERVER;
                targetAccepted = false;
                // Clearing removes every saved key, including download_id, so a restart restores
                // nothing.
                prefs.edit().clear().apply();
                publish(Stage.IDLE, Error.NONE, 0L, 0L, 0);
            }
        });
    }

    public void clearTarget() {
        mutateTarget(() -> {
            restore();
            removeOwnTask();
            url = "";
            md5 = "";
            versionCode = 0;
            size = 0L;
            source = Source.APP_SERVER;
            targetAccepted = false;
            prefs.edit().clear().apply();
            publish(Stage.IDLE, Error.NONE, 0L, 0L, 0);
        });
    }

    /**
     * start reuses an existing task and just polls it; retry removes that task and its files, then
     * begins again.
     */
    public void start() { scheduleStart(false); }

    public void retry() { scheduleStart(true); }

    /**
     * Runs on the caller's thread. Returns NOT_READY unless the snapshot is READY, a content URI
     * is set and its revision is still current.
     */
    public InstallResult install(Activity activity) {
        Uri uri = verifiedUri;
        if (activity == null || snapshot.stage != Stage.READY || uri == null
                || !operationGate.isCurrent(verifiedRevision)
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return InstallResult.NOT_READY;
        }
        try {
            // From API 26 the user must allow this app to install packages; the caller handles
            // PERMISSION_REQUIRED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.getPackageManager().canRequestPackageInstalls()) {
                return InstallResult.PERMISSION_REQUIRED;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, APK_MIME);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read-grant flag together with ClipData carries URI permission to the installer
            // activity.
            install.setClipData(ClipData.newRawUri("DOLA WiFi APK", uri));
            activity.startActivity(install);
            return InstallResult.OPENED;
        } catch (RuntimeException e) {
            return InstallResult.FAILED;
        }
    }

    /**
     * Captures the revision under observerLock, so a concurrent mutateTarget either precedes the
     * capture or makes this start stale. A revision of -1 means no work may begin.
     */
    private void scheduleStart(final boolean restart) {
        synchronized (observerLock) {
            final long revision = operationGate.capture();
            if (revision == -1L) return;
            worker.execute(new Runnable() {
                @Override public void run() {
                    if (!operationGate.isCurrent(revision)) return;
                    startOnWorker(restart, revision);
                }
            });
        }
    }

    /**
     * Advances the revision before queueing, so earlier starts, polls and verifications stop at
     * their next check. The verified URI is cleared at once, so install refuses the old APK even
     * before the mutation runs.
     */
    private void mutateTarget(final Runnable mutation) {
        synchronized (observerLock) {
            final long revision = operationGate.advanceTarget();
            if (revision == -1L) return;
            verifiedUri = null;
            verifiedRevision = -1L;
            worker.execute(() -> operationGate.runIfCurrent(revision, mutation));
        }
    }

    /**
     * A saved target that no longer validates, for example an AC URL not allowed for the current
     * AC host, is ignored and targetAccepted stays false.
     */
    private void restore() {
        if (restored) return;
        restored = true;
        String savedUrl = prefs.getString("url", "");
        String savedMd5 = prefs.getString("md5", "");
        int savedCode = prefs.getInt("version_code", 0);
        long savedSize = prefs.getLong("size", 0L);
        // Any other stored value, including a missing one, means APP_SERVER.
        Source savedSource = "ac".equals(prefs.getString("source", ""))
                ? Source.AC : Source.APP_SERVER;
        if (!validTargetForSource(savedUrl, savedCode, savedMd5, savedSize, savedSource)) return;
        url = savedUrl;
        md5 = AppUpdateDownloadPolicy.normalizedMd5(savedMd5);
        versionCode = savedCode;
        size = savedSize;
        source = savedSource;
        // The task id is restored only alongside a valid target.
        downloadId = prefs.getLong("download_id", -1L);
        targetAccepted = true;
    }

    /**
     * Keys must match those read in restore; apply writes asynchronously.
     */
    private void save() {
        prefs.edit()
                .putString("url", url)
                .putString("md5", md5)
                .putInt("version_code", versionCode)
                .putLong("size", size)
                .putString("source", source == Source.AC ? "ac" : "app_server")
                .putLong("download_id", downloadId)
                .apply();
    }

    /**
     * Checks run cheapest first: target validity, service availability, then installed version.
     * Only then does it reuse, restart or create a download.
     */
    private void startOnWorker(boolean retry, long revision) {
        if (!operationGate.isCurrent(revision)) return;
        restore();
        if (!targetAccepted || !validTargetForSource(url, versionCode, md5, size, source)) {
            publish(Stage.FAILED, Error.INVALID_TARGET, 0L, 0L, versionCode);
            return;
        }
        // AC downloads go through the AC client and do not need DownloadManager.
        if (source == Source.APP_SERVER && manager == null) {
            publish(Stage.FAILED, Error.DOWNLOAD_UNAVAILABLE, 0L, size, versionCode);
            return;
        }
        try {
            // A build not newer than the installed one is refused: target 42 with 42 installed
            // gives VERSION_MISMATCH. NameNotFoundException for the app's own package maps to
            // UNKNOWN.
            if (versionCode <= installedVersionCode()) {
                publish(Stage.FAILED, Error.VERSION_MISMATCH, 0L, size, versionCode);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            publish(Stage.FAILED, Error.UNKNOWN, 0L, size, versionCode);
            return;
        }

        // An existing task is only polled unless a retry was requested.
        if (downloadId > 0L && !retry) {
            refreshSafely(revision);
            return;
        }
        // Removal goes through the gate, so a stale retry cannot delete files or tasks belonging
        // to a newer target.
        if (retry && !operationGate.runIfCurrent(revision, new Runnable() {
            @Override
            public void run() {
                removeOwnTask();
                save();
            }
        })) return;
        if (source == Source.AC) {
            startAcOnWorker(revision);
            return;
        }
        // Built outside the file lock; failures from Uri.parse or from resolving the external
        // destination map to DOWNLOAD_UNAVAILABLE.
        final DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("DOLA WiFi");
            request.setDescription(app.getString(R.string.update_downloading));
            request.setMimeType(APK_MIME);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(false);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // Same path that targetFile builds, so verification of a successful task finds the
            // downloaded file.
            request.setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS,
                    DIRECTORY + "/"
                            + AppUpdateDownloadPolicy.fileName(versionCode, md5));
        } catch (RuntimeException e) {
            failIfCurrent(Error.DOWNLOAD_UNAVAILABLE, revision);
            return;
        }

        // A one-element array lets the anonymous Runnable report an error back, since captured
        // locals must be effectively final.
        final Error[] prepareError = new Error[1];
        prepareError[0] = Error.NONE;
        if (!operationGate.runIfCurrent(revision, new Runnable() {
            @Override
            public void run() {
                // Holding the shared lock keeps enqueue from interleaving with a commit or removal
                // in the same directory.
                synchronized (FILE_COMMIT_LOCK) {
                    File destination = targetFile();
                    if (destination == null || !prepareDirectory(destination.getParentFile())) {
                        prepareError[0] = Error.STORAGE;
                        return;
                    }
                    // Delete any leftover file at the destination before enqueueing.
                    if (destination.exists() && !destination.delete()) {
                        prepareError[0] = Error.STORAGE;
                        return;
                    }
                    try {
                        downloadId = manager.enqueue(request);
                        verifiedUri = null;
                        // Resetting both stamps makes the new task's file count as unverified,
                        // even if its lastModified happens to match an old one.
                        verifiedLastModified = 0L;
                        failedVerificationLastModified = Long.MIN_VALUE;
                        save();
                    } catch (SecurityException | IllegalArgumentException e) {
                        prepareError[0] = Error.DOWNLOAD_UNAVAILABLE;
                    } catch (RuntimeException e) {
                        prepareError[0] = Error.UNKNOWN;
                    }
                }
            }
        })) return;
        if (prepareError[0] != Error.NONE) {
            failIfCurrent(prepareError[0], revision);
            return;
        }
        // Shows DOWNLOADING at 0 at once; the immediate refresh then replaces it with the task's
        // real status and byte counts.
        publish(Stage.DOWNLOADING, Error.NONE, 0L, size, versionCode);
        refreshSafely(revision);
    }

    /**
     * Polling entry point: runs under whatever revision is current at that moment.
     */
    private void refreshSafely() {
        long revision = operationGate.capture();
        if (revision != -1L) refreshSafely(revision);
    }

    /**
     * AC targets have no task to query, so this only re-checks a finished staged copy and
     * otherwise publishes nothing. For app-server targets it maps the task's status to a snapshot.
     */
    private void refreshSafely(final long revision) {
        try {
            if (!operationGate.isCurrent(revision)) return;
            restore();
            if (!targetAccepted) return;
            if (source == Source.AC) {
                File staged = AppUpdateApkProvider.stagedFile(app, versionCode, md5);
                // After a restart with a committed copy still on disk, the first poll re-checks
                // that copy and can publish READY without downloading again.
                if (staged.isFile() && staged.length() == size && snapshot.stage != Stage.DOWNLOADING) {
                    verifyExistingStaged(staged, revision);
                    return;
                }
            } else {
                // No task yet, so polling stays silent until start enqueues one.
                if (downloadId <= 0L) return;
                if (manager == null) {
                    publish(Stage.FAILED, Error.DOWNLOAD_UNAVAILABLE, 0L, size, versionCode);
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                try (Cursor cursor = manager.query(query)) {
                    // The system no longer knows the task, for example after it was removed from
                    // the downloads list. The id is forgotten and MISSING_FILE is reported, so a
                    // retry enqueues a new task.
                    if (cursor == null || !cursor.moveToFirst()) {
                        operationGate.runIfCurrent(revision, new Runnable() {
                            @Override public void run() {
                                verifiedUri = null;
                                downloadId = -1L;
                                save();
                                publish(Stage.FAILED, Error.MISSING_FILE, 0L, size, versionCode);
                            }
                        });
                        return;
                    }
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The task's total is -1 until the server reports a length, so the expected
                    // size is shown instead.
                    long reportedTotal = total > 0L ? total : size;
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // SUCCESSFUL is seen on every poll; verifyDownloadedFile uses the
                        // lastModified stamps to avoid hashing the same file again.
                        verifyDownloadedFile(targetFile(), revision);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        int reason = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        // Storage-type reasons map to STORAGE; every other failure reason, HTTP
                        // codes included, maps to NETWORK.
                        Error error = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                                || reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
                                || reason == DownloadManager.ERROR_FILE_ERROR
                                ? Error.STORAGE : Error.NETWORK;
                        verifiedUri = null;
                        publish(Stage.FAILED, error, downloaded, reportedTotal, versionCode);
                    } else if (status == DownloadManager.STATUS_PAUSED) {
                        publish(Stage.PAUSED, Error.NONE, downloaded, reportedTotal, versionCode);
                    } else publish(Stage.DOWNLOADING, Error.NONE, downloaded, reportedTotal, versionCode);
                }
            }
        } catch (RuntimeException e) {
            // Also catches runtime errors such as a missing column from getColumnIndexOrThrow; a
            // stale revision publishes nothing.
            if (!operationGate.isCurrent(revision)) return;
            verifiedUri = null;
            publish(Stage.FAILED, Error.DOWNLOAD_UNAVAILABLE, 0L, size, versionCode);
        }
    }

    /**
     * Runs the AC download synchronously on the worker, so polls queue behind it until it returns.
     * Cancellation is simply the revision going stale.
     */
    private void startAcOnWorker(final long revision) {
        if (!operationGate.isCurrent(revision)) return;
        // Returns null when external storage is unavailable; prepareDirectory then fails and the
        // start reports STORAGE.
        final File temporaryDirectory = acTemporaryDirectory();
        if (!prepareDirectory(temporaryDirectory)) {
            failIfCurrent(Error.STORAGE, revision);
            return;
        }
        downloadId = -1L;
        verifiedUri = null;
        verifiedLastModified = 0L;
        failedVerificationLastModified = Long.MIN_VALUE;
        publish(Stage.DOWNLOADING, Error.NONE, 0L, size, versionCode);
        AcAppUpdateClient.DownloadResult result = acClient.downloadToTemporary(
                url, temporaryDirectory, "dola-ac-" + versionCode + "-", size,
                new AcAppUpdateClient.Progress() {
                    @Override public void onProgress(long downloadedBytes, long totalBytes) {
                        if (operationGate.isCurrent(revision)) {
                            publish(Stage.DOWNLOADING, Error.NONE,
                                    downloadedBytes, totalBytes, versionCode);
                        }
                    }
                },
                new AcAppUpdateClient.Cancellation() {
                    @Override public boolean isCancelled() {
                        return !operationGate.isCurrent(revision);
                    }
                });
        // A stale or cancelled download is discarded without publishing, since a newer operation
        // owns the snapshot.
        if (!operationGate.isCurrent(revision)
                || result.outcome == AcAppUpdateClient.DownloadOutcome.CANCELLED) {
            if (result.temporaryFile != null) result.temporaryFile.delete();
            return;
        }
        if (result.outcome != AcAppUpdateClient.DownloadOutcome.SUCCESS
                || result.temporaryFile == null) {
            // Outcomes with no specific match, such as connection errors, map to NETWORK.
            Error error = result.outcome == AcAppUpdateClient.DownloadOutcome.SIZE_MISMATCH
                    ? Error.SIZE_MISMATCH
                    : result.outcome == AcAppUpdateClient.DownloadOutcome.STORAGE
                    ? Error.STORAGE
                    : result.outcome == AcAppUpdateClient.DownloadOutcome.INVALID_TARGET
                    ? Error.INVALID_TARGET
                    : Error.NETWORK;
            failIfCurrent(error, revision);
            return;
        }
        try {
            // verifyDownloadedFile commits a checked private copy; the temporary
            // download is always deleted afterwards.
            verifyDownloadedFile(result.temporaryFile, revision);
        } finally {
            result.temporaryFile.delete();
        }
    }

    /**
     * Used by both sources: for the DownloadManager file on every successful poll, and once for
     * each finished AC temporary file.
     */
    private void verifyDownloadedFile(File file, long revision) {
        if (!operationGate.isCurrent(revision)) return;
        if (file == null || !file.isFile()) { failIfCurrent(Error.MISSING_FILE, revision); return; }
        if (file.length() != size) { failIfCurrent(Error.SIZE_MISMATCH, revision); return; }
        long fileVersion = file.lastModified();
        // Skips a file already READY or already FAILED at the same lastModified, so a finished
        // download polled every 800 ms is hashed only once. A rewritten file has a new stamp and
        // is checked again.
        if ((verifiedUri != null && verifiedLastModified == fileVersion
                && snapshot.stage == Stage.READY)
                || (snapshot.stage == Stage.FAILED && failedVerificationLastModified == fileVersion)) return;
        // Recorded before the checks, so the FAILED skip applies to this file version however the
        // checks end.
        failedVerificationLastModified = fileVersion;
        publish(Stage.VERIFYING, Error.NONE, size, size, versionCode);
        verifiedUri = null;
        File privateCopy = null;
        try {
            // Copy the download into private storage before validating it.
            privateCopy = stagePrivateTemporary(file, revision);
            // null means the revision went stale mid-copy; the new operation owns the snapshot, so
            // nothing is published.
            if (privateCopy == null || !operationGate.isCurrent(revision)) return;
            Error stagedError = validateArchive(privateCopy);
            if (stagedError != Error.NONE) { failIfCurrent(stagedError, revision); return; }
            // Only a private copy that already passed validation is committed; the commit
            // validates the committed file again.
            if (!commitVerifiedPrivateCopy(privateCopy, revision, fileVersion)) {
                failIfCurrent(Error.STORAGE, revision);
            }
        } catch (IOException ioe) {
            failIfCurrent(Error.STORAGE, revision);
        } catch (Exception e) {
            failIfCurrent(Error.UNKNOWN, revision);
        } finally {
            // Deleted on every path if still present.
            if (privateCopy != null && privateCopy.isFile()) privateCopy.delete();
        }
    }

    /**
     * Checks an already committed staged copy in place, without copying or publishing VERIFYING.
     */
    private void verifyExistingStaged(File staged, long revision) {
        if (!operationGate.isCurrent(revision) || staged == null || !staged.isFile()) return;
        long version = staged.lastModified();
        if ((verifiedUri != null && verifiedLastModified == version && snapshot.stage == Stage.READY)
                || (snapshot.stage == Stage.FAILED && failedVerificationLastModified == version)) return;
        failedVerificationLastModified = version;
        try {
            Error error = validateArchive(staged);
            if (error == Error.NONE) markReadyIfCurrent(staged, revision, version);
            else failIfCurrent(error, revision);
        } catch (Exception e) {
            failIfCurrent(Error.UNKNOWN, revision);
        }
    }

    /**
     * Copies into the staged file's directory under a unique temporary name and checks size while
     * copying. With size 1000, a 1200-byte source fails on the first chunk, because 1200 exceeds
     * 1000; a 900-byte source fails after the loop. Returns null if the revision goes stale, and
     * the finally block removes partial output.
     */
    private File stagePrivateTemporary(File source, long revision) throws IOException {
        File parent = AppUpdateApkProvider.stagedFile(app, versionCode, md5).getParentFile();
        if (!prepareDirectory(parent)) throw new IOException("Storage unavailable");
        File temporary = File.createTempFile("dola-stage-" + versionCode + "-", ".apk", parent);
        boolean success = false;
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[65536];
            long copied = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (!operationGate.isCurrent(revision)) return null;
                copied += read;
                if (copied > size) throw new IOException("APK size changed");
                output.write(buffer, 0, read);
            }
            if (copied != size) throw new IOException("APK size changed");
            // Flushes to disk before the copy is validated and committed, so the checks see what
            // is stored.
            output.getFD().sync();
            success = true;
            return temporary;
        } finally {
            if (!success && temporary.isFile()) temporary.delete();
        }
    }

    /**
     * True only if the gate ran the block and both the commit and the READY publish completed. A
     * stale revision or a failed commit gives false, which the caller reports as STORAGE.
     */
    private boolean commitVerifiedPrivateCopy(
            final File temporary, final long revision, final long sourceLastModified) {
        final boolean[] committed = new boolean[1];
        return operationGate.runIfCurrent(revision, new Runnable() {
            @Override public void run() {
                synchronized (FILE_COMMIT_LOCK) {
                    if (!operationGate.isCurrent(revision)) return;
                    File candidate = AppUpdateApkProvider.stagedFile(app, versionCode, md5);
                    try {
                        if (!AppUpdateFileCommit.commit(temporary, candidate,
                                () -> operationGate.isCurrent(revision),
                                stagedFile -> validateArchive(stagedFile) == Error.NONE)) {
                            return;
                        }
                        // The stamp of the source download is kept, not the committed copy's, so
                        // later polls of that same download hit the skip check.
                        markReadyIfCurrent(candidate, revision, sourceLastModified);
                        committed[0] = true;
                    } catch (Exception e) {
                        committed[0] = false;
                    }
                }
            }
        }) && committed[0];
    }

    /**
     * Sets the URI, the lastModified stamp and the revision together, which install and the skip
     * checks read. It publishes READY only when the provider returns a content URI.
     */
    private void markReadyIfCurrent(final File staged, final long revision,
                                    final long sourceLastModified) {
        operationGate.runIfCurrent(revision, new Runnable() {
            @Override public void run() {
                Uri uri = AppUpdateApkProvider.uri(app, versionCode, md5);
                if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return;
                verifiedLastModified = sourceLastModified;
                verifiedUri = uri;
                verifiedRevision = revision;
                publish(Stage.READY, Error.NONE, size, size, versionCode);
            }
        });
    }

    /**
     * Runs cheap checks before parsing the archive. Version and signers are compared with this
     * app's installed package, using the certificate flag that suits the API level.
     */
    private Error validateArchive(File file) throws Exception {
        if (!file.isFile()) return Error.MISSING_FILE;
        if (file.length() != size) return Error.SIZE_MISMATCH;
        // The checksum is lowercase hex, so a match requires md5 in the same form.
        if (!md5.equals(checksum(file))) return Error.CHECKSUM_MISMATCH;
        PackageManager pm = app.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), flags);
        if (update == null || !app.getPackageName().equals(update.packageName)) return Error.PACKAGE_MISMATCH;
        long updateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.getLongVersionCode() : update.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        // Must equal the target exactly and exceed the installed version: target 42 passes with 41
        // installed, but fails with 42 installed or if the archive declares 43.
        if (updateVersion != versionCode || updateVersion <= installedVersion) return Error.VERSION_MISMATCH;
        if (!AppUpdateDownloadPolicy.sameSignatures(certificates(installed), certificates(update))) {
            return Error.SIGNATURE_MISMATCH;
        }
        return Error.NONE;
    }

    long installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * From API 28 reads the current signers from signingInfo, and before that the legacy
     * signatures array. Missing signers give null and null entries stay null, leaving the
     * comparison to the policy helper.
     */
    private static byte[][] certificates(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null) return null;
        byte[][] result = new byte[signatures.length][];
        for (int index = 0; index < signatures.length; index++) {
            result[index] = signatures[index] == null ? null : signatures[index].toByteArray();
        }
        return result;
    }

    /**
     * Produces two lowercase hex digits per byte, high nibble first, so byte 0x0A becomes "0a" and
     * a full MD5 is 32 characters.
     */
    private static String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder(32);
        for (byte item : digest.digest()) {
            value.append(Character.forDigit((item & 0xff) >>> 4, 16));
            value.append(Character.forDigit(item & 0x0f, 16));
        }
        return value.toString();
    }

    /**
     * Returns null when external storage is unavailable or the target lacks a positive version
     * code or a 32-character lowercase hex MD5.
     */
    private File targetFile() {
        File root = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null || versionCode <= 0 || !md5.matches("[a-f0-9]{32}")) return null;
        return new File(new File(root, DIRECTORY), AppUpdateDownloadPolicy.fileName(versionCode, md5));
    }

    private File acTemporaryDirectory() {
        File root = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) return null;
        return new File(root, DIRECTORY + "/ac-temporary");
    }

    /**
     * True if the directory already exists or was created; null gives false.
     */
    private static boolean prepareDirectory(File directory) {
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    /**
     * Clears everything tied to the current target: verified state, the system task, the
     * downloaded file and the committed staged copy. DownloadManager removal errors are ignored so
     * the clearing continues.
     */
    private void removeOwnTask() {
        synchronized (FILE_COMMIT_LOCK) {
            verifiedUri = null;
            verifiedLastModified = 0L;
            failedVerificationLastModified = Long.MIN_VALUE;
            if (manager != null && downloadId > 0L) {
                try { manager.remove(downloadId); }
                catch (RuntimeException ignore) { }
            }
            File staging = targetFile();
            if (staging != null && staging.isFile()) staging.delete();
            if (versionCode > 0 && md5.matches("[a-f0-9]{32}")) {
                File staged = AppUpdateApkProvider.stagedFile(app, versionCode, md5);
                if (staged.isFile()) staged.delete();
            }
            downloadId = -1L;
        }
    }

    /**
     * AC targets must also have a URL allowed for the AC host currently configured on the client.
     */
    private boolean validTargetForSource(String downloadUrl, int buildCode,
                                         String expectedMd5, long expectedSize,
                                         Source downloadSource) {
        return AppUpdateDownloadPolicy.validTarget(
                downloadUrl, buildCode, expectedMd5, expectedSize)
                && (downloadSource != Source.AC
                || AcAppUpdateClient.isAllowedDownloadUrl(
                        downloadUrl, acClient.endpoints().acHost()));
    }

    /**
     * Affects later validations only; a target that was already accepted is not re-checked here.
     */
    public void updateAcEndpoints(AcEndpoints endpoints) { acClient.updateEndpoints(endpoints); }

    /**
     * Publishes only under a current revision, so a stale failure never overwrites a newer
     * operation's snapshot.
     */
    private void failIfCurrent(final Error error, long revision) {
        operationGate.runIfCurrent(revision, new Runnable() {
            @Override public void run() {
                verifiedUri = null;
                publish(Stage.FAILED, error, 0L, size, versionCode);
            }
        });
    }

    /**
     * Stores every snapshot but posts one only when a field differs from the previous snapshot;
     * percent is not compared.
     */
    private void publish(Stage stage, Error error, long done, long total, int build) {
        Snapshot next = new Snapshot(stage, error, done, total, build);
        Snapshot previous = snapshot;
        snapshot = next;
        if (previous.stage == next.stage && previous.error == next.error
                && previous.downloadedBytes == next.downloadedBytes
                && previous.totalBytes == next.totalBytes
                && previous.versionCode == next.versionCode) return;
        notifyListener(next);
    }

    /**
     * The checks run on the main thread at delivery time. Nothing is delivered after pause or
     * close, or once a newer snapshot has replaced this one.
     */
    private void notifyListener(final Snapshot value) {
        main.post(() -> {
            Listener current = listener;
            boolean active;
            synchronized (observerLock) {
                active = observing && !operationGate.isClosed();
            }
            if (active && current != null && value == snapshot) current.onChanged(value);
        });
    }
}
