/*
 * Exercises the in-app update flow through MainActivity with the harness server and gateway: the
 * offer, the download, the MD5 check, the install permission and the install through a content
 * Uri. The test plays DownloadManager by writing the bytes and setting the status on the shadow
 * request. SignedArchives makes the archive report the installed app's signer.
 */
package com.ellavel.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The update job through MainActivity. The test plays DownloadManager, which does not download
 * here, and the platform's reading of APK signers (see shared/ANDROID-BUILD.md).
 */
@Config(shadows = UpdateTest.SignedArchives.class)
public class UpdateTest extends AppHarness {
    /**
     * The fixture update, served as the download and used to compute the announced MD5 and size.
     */
    private byte[] apk;

    /**
     * Gives the installed package a fixed signer, which SignedArchives then copies onto any parsed
     * archive.
     */
    @Before public void signInstalledApp() throws Exception {
        apk = Files.readAllBytes(fixture("update.apk"));
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[] {new Signature("0a0b0c")});
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        // A device's download ids start at 1 and the app takes 0 for none; Robolectric's start
        // at 0, so that one is used up here.
        app.getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/unused")));
    }

    @Test public void appServerUpdateFailsItsChecksumRetriesAsksToAllowInstallsAndInstalls() throws Exception {
        // The first download is corrupted by flipping one bit of the middle byte, so its MD5 fails
        // and a retry is offered. The retry's request then gets download id 2.
        ActivityController<MainActivity> controller = offered(
                version(server.baseUrl() + "app/update.apk", "app_server", false));
        MainActivity activity = controller.get();
        click(activity, activity.getString(R.string.update_now));
        byte[] corrupt = apk.clone();
        corrupt[corrupt.length / 2] ^= 1;
        finishDownload(1, corrupt);
        waitUntil(() -> shows(activity, R.string.update_download_failed)
                && shows(activity, R.string.retry_update));

        click(activity, activity.getString(R.string.retry_update));
        finishDownload(2, apk);
        waitUntil(() -> shows(activity, R.string.update_install_now));
        click(activity, activity.getString(R.string.update_install_now));
        // Installs are not allowed yet, so the first install tap asks for permission, and its
        // button opens the unknown-sources settings for this package.
        assertTrue(shows(activity, R.string.update_install_permission_message));
        click(activity, activity.getString(R.string.update_open_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.ellavel.wifi"), settings.getData());

        // Back from Settings with installs allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming lets the activity see the newly allowed installs, so the verified
        // download is offered for install again.
        controller.pause().resume();
        installAndReadBack(activity);
    }

    @Test public void acUpdateDownloadsFromTheGatewayAndInstalls() throws Exception {
        // Installs are allowed from the start, so the install tap goes straight to the installer.
        // The url points at the gateway.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = offered(version(gateway.appUrl(), "ac", false)).get();
        click(activity, activity.getString(R.string.update_now));
        installAndReadBack(activity);
    }

    @Test public void requiredUpdateCannotBeDismissed() throws Exception {
        MainActivity activity = offered(
                version(server.baseUrl() + "app/update.apk", "app_server", true)).get();
        // A required update hides later and the login screen, and back is swallowed so the
        // activity does not finish.
        assertFalse(shows(activity, R.string.later));
        assertFalse(shows(activity, R.string.login_button));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shows(activity, R.string.update_now));
    }

    @Test public void dismissedVersionIsNotOfferedAgain() throws Exception {
        MainActivity activity = offered(
                version(server.baseUrl() + "app/update.apk", "app_server", false)).get();
        click(activity, activity.getString(R.string.later));
        assertFalse(shows(activity, R.string.update_available));
        // Later stores the offered version code, 30, as dismissed. A fresh start must then show
        // the login screen without offering that version again.
        assertEquals(30, prefs().getInt("dismissed_version_code", 0));

        MainActivity again = open().get();
        // The check answers on another thread; give it time, then look.
        Thread.sleep(1000);
        waitUntil(() -> true);
        assertTrue(shows(again, R.string.login_button));
        assertFalse(shows(again, R.string.update_available));
    }

    private JSONObject version(String url, String source, boolean required) throws Exception {
        // BigInteger(1, digest) reads the digest as positive, and %032x restores the leading zeros
        // it drops, giving 32 lowercase hex digits. The version code is fixed at 30.
        String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        return new JSONObject().put("version_code", 30).put("url", url).put("md5", md5)
                .put("size", apk.length).put("required", required).put("source", source);
    }

    /** Opens the app with the server announcing this version and waits for the offer. */
    private ActivityController<MainActivity> offered(JSONObject version) {
        server.setVersion(version);
        ActivityController<MainActivity> controller = open();
        // Required and optional offers show different titles, so the wait is for the one this
        // version produces.
        int shown = version.optBoolean("required") ? R.string.update_required : R.string.update_available;
        waitUntil(() -> shows(controller.get(), shown));
        return controller;
    }

    /** Plays DownloadManager for download id: writes the bytes at the request's destination, then reports success. */
    private void finishDownload(long id, byte[] bytes) throws Exception {
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        // The app may not have enqueued this id yet, so the wait comes before reading the
        // request's destination.
        waitUntil(() -> dm.getRequest(id) != null);
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(id));
        Files.write(new File(request.getDestination().getPath()).toPath(), bytes);
        // Sets total and downloaded sizes to the byte count and marks the request successful,
        // standing in for a finished download.
        request.setTotalSize(bytes.length);
        request.setBytesSoFar(bytes.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** Waits for the verified update, installs it and reads the APK back through the installer's Uri. */
    private void installAndReadBack(MainActivity activity) throws Exception {
        waitUntil(() -> shows(activity, R.string.update_install_now));
        click(activity, activity.getString(R.string.update_install_now));
        // The install must be ACTION_VIEW on a content Uri from AppUpdateApkProvider, and reading
        // that Uri must return exactly the fixture bytes.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ContentResolver.SCHEME_CONTENT, install.getData().getScheme());
        assertEquals(AppUpdateApkProvider.AUTHORITY, install.getData().getAuthority());
        try (InputStream read = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, read.readAllBytes());
        }
    }

    /**
     * Robolectric cannot read APK signers, so an archive is reported signed like the installed
     * app, as the platform reports a genuine update.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SignedArchives extends ShadowApplicationPackageManager {
        /**
         * Parses the archive through super with flags 0, then copies the signingInfo of the
         * installed package with the same name onto it. An archive that fails to parse stays null.
         */
        @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null) info.signingInfo = getInternalMutablePackageInfo(info.packageName).signingInfo;
            return info;
        }
    }
}
