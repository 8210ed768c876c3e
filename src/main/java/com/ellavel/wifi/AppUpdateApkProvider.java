package com.ellavel.wifi;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves verified update APKs from private storage to the package installer, read-only. The
 * provider is not exported, so only a caller granted a Uri by AppUpdateDownload.install can read.
 */
public final class AppUpdateApkProvider extends ContentProvider {
    /** Must match android:authorities in AndroidManifest.xml. */
    static final String AUTHORITY = "com.ellavel.wifi.updates";
    private static final String DIRECTORY = "dola_staged_updates";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** The directory is not created here; callers create it before writing. */
    static File stagedFile(Context context, int versionCode, String md5) {
        return new File(directory(context), AppUpdateDownloadPolicy.fileName(versionCode, md5));
    }

    /** Null unless versionCode is positive and md5 is 32 lowercase hex digits. */
    static Uri uri(Context context, int versionCode, String md5) {
        if (versionCode <= 0 || md5 == null || !md5.matches("[a-f0-9]{32}")) {
            return null;
        }
        // The context is not needed: the authority is fixed by the manifest.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath(AppUpdateDownloadPolicy.fileName(versionCode, md5))
                .build();
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Update files are read-only");
        }
        File file = resolve(uri);
        if (file == null) {
            throw new FileNotFoundException("No staged update file");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    /**
     * Answers only DISPLAY_NAME and SIZE, which installers ask for; other requested columns are
     * left out. Null when the Uri names no staged file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = resolve(uri);
        if (file == null) {
            return null;
        }
        String[] requested = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : requested) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    /**
     * The Uri must be one path segment naming a file directly inside the staged directory.
     * Canonical paths resolve "..", a decoded "%2F" and symlinks, so nothing outside it passes.
     */
    private File resolve(Uri uri) {
        Context context = getContext();
        List<String> segments = uri == null ? null : uri.getPathSegments();
        if (context == null || segments == null || segments.size() != 1) {
            return null;
        }
        File directory = directory(context);
        File file = new File(directory, segments.get(0));
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(directory.getCanonicalFile())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file.isFile() ? file : null;
    }
}
