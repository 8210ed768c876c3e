package com.ellavel.wifi.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads an update APK served by the AC, with the AC's TLS trust. It only fetches from the
 * current AC host and never keeps more bytes than the expected size.
 */
public final class AcAppUpdateClient {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER_BYTES = 65536;

    private final AcPortalTlsTrust tlsTrust;
    private volatile AcEndpoints endpoints = AcEndpoints.fallback();

    public AcAppUpdateClient(Context context) {
        if (context == null) throw new IllegalArgumentException("Context required");
        Context appContext = context.getApplicationContext();
        this.tlsTrust = new AcPortalTlsTrust(appContext != null ? appContext : context);
    }

    public AcEndpoints endpoints() {
        return endpoints;
    }

    public void updateEndpoints(AcEndpoints endpoints) {
        this.endpoints = endpoints != null ? endpoints : AcEndpoints.fallback();
    }

    /**
     * A valid AC portal address (https, no query or fragment) whose host equals acHost, ignoring
     * case; the port is not compared.
     */
    public static boolean isAllowedDownloadUrl(String url, String acHost) {
        if (acHost == null || !AcPortalAddress.isValid(url)) return false;
        try {
            return acHost.equalsIgnoreCase(new URI(url).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Blocks the calling thread. On SUCCESS the file holds exactly expectedSize bytes and belongs
     * to the caller; on every other outcome it has been deleted and temporaryFile is null.
     */
    public DownloadResult downloadToTemporary(String url, File directory, String prefix,
                                              long expectedSize, Progress progress,
                                              Cancellation cancellation) {
        if (expectedSize <= 0L || !isAllowedDownloadUrl(url, endpoints.acHost())) {
            return new DownloadResult(DownloadOutcome.INVALID_TARGET, null);
        }
        File temporary;
        try {
            temporary = File.createTempFile(prefix, ".apk", directory);
        } catch (IOException | IllegalArgumentException e) {
            return new DownloadResult(DownloadOutcome.STORAGE, null);
        }
        DownloadOutcome outcome = fetch(url, temporary, expectedSize, progress, cancellation);
        if (outcome == DownloadOutcome.SUCCESS) return new DownloadResult(outcome, temporary);
        temporary.delete();
        return new DownloadResult(outcome, null);
    }

    private DownloadOutcome fetch(String url, File temporary, long expectedSize,
                                  Progress progress, Cancellation cancellation) {
        if (cancellation.isCancelled()) return DownloadOutcome.CANCELLED;
        HttpsURLConnection c = null;
        FileOutputStream output = null;
        // What an exception means at this point: NETWORK while talking to the AC, STORAGE while
        // touching the file.
        DownloadOutcome failure = DownloadOutcome.NETWORK;
        try {
            URL endpoint = new URL(url);
            // A plain connection, not Network.openConnection, so it follows the default route.
            c = (HttpsURLConnection) endpoint.openConnection();
            tlsTrust.apply(c, endpoint);
            // Redirects are not followed, so a 3xx cannot lead off the AC host; it ends as NETWORK.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("GET");
            // Asks for the raw bytes, so Content-Length and the byte count measure the APK itself.
            c.setRequestProperty("Accept-Encoding", "identity");
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) return DownloadOutcome.NETWORK;
            // -1 when absent or beyond int range; the byte count below still enforces the size.
            long declared = c.getContentLength();
            if (declared != -1L && declared != expectedSize) return DownloadOutcome.SIZE_MISMATCH;
            InputStream input = c.getInputStream();

            failure = DownloadOutcome.STORAGE;
            output = new FileOutputStream(temporary);
            byte[] buffer = new byte[BUFFER_BYTES];
            long downloaded = 0L;
            while (true) {
                if (cancellation.isCancelled()) return DownloadOutcome.CANCELLED;
                failure = DownloadOutcome.NETWORK;
                int read = input.read(buffer);
                if (read == -1) break;
                // Checked before writing, so no more than expectedSize bytes reach the file.
                if (read > expectedSize - downloaded) return DownloadOutcome.SIZE_MISMATCH;
                failure = DownloadOutcome.STORAGE;
                output.write(buffer, 0, read);
                downloaded += read;
                progress.onProgress(downloaded, expectedSize);
            }
            if (downloaded != expectedSize) return DownloadOutcome.SIZE_MISMATCH;
            failure = DownloadOutcome.STORAGE;
            // Flushed to disk before the caller checks and commits the file.
            output.getFD().sync();
            output.close();
            output = null;
            return DownloadOutcome.SUCCESS;
        } catch (Exception e) {
            // A failure seen after the caller cancelled is reported as the cancellation.
            return cancellation.isCancelled() ? DownloadOutcome.CANCELLED : failure;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            // Also closes the response stream.
            if (c != null) c.disconnect();
        }
    }

    public enum DownloadOutcome {
        SUCCESS,
        CANCELLED,
        SIZE_MISMATCH,
        STORAGE,
        INVALID_TARGET,
        NETWORK
    }

    public interface Progress {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    public interface Cancellation {
        boolean isCancelled();
    }

    public static final class DownloadResult {
        public final DownloadOutcome outcome;
        /** Non-null only on SUCCESS. */
        public final File temporaryFile;

        private DownloadResult(DownloadOutcome outcome, File temporaryFile) {
            this.outcome = outcome;
            this.temporaryFile = temporaryFile;
        }
    }
}
