/*
 * Stand-in for the device's media service behind MediaStore (the provider a picked media Uri
 * belongs to), which Robolectric doesn't provide. Host side: compiled with the tests.
 * Its Uris carry the file's absolute path: content://<AUTHORITY>/media/<url-encoded path>.
 * query() answers the _data column (MediaStore.MediaColumns.DATA) with that path, plus
 * _display_name and _size; getType() gives the MIME type from the file name's extension.
 * A test calls MediaStoreProvider.install(file), which sets the provider up in the current
 * Robolectric environment (once per test) and returns the file's Uri.
 */
package com.evnenix.android.iemoji.standin;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "com.evnenix.android.iemoji.standin.media";

    /** Sets the provider up for this test (if not yet) and returns the content Uri of the file. */
    public static Uri install(File file) {
        ContentProviderClient client =
                RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        } else {
            client.close();
        }
        return uriFor(file);
    }

    /** The Uri of a file, without setting anything up. */
    public static Uri uriFor(File file) {
        // Here the Uri carries the file's absolute path, while the platform's media Uris end in a
        // numeric row id.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("media").appendPath(file.getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri) {
        return uri.getPathSegments().size() == 2 ? new File(uri.getPathSegments().get(1)) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileOf(uri);
        // A null projection gives only these three columns here, while the platform's media
        // provider returns all of its columns.
        String[] columns = projection != null ? projection : new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (file != null && file.exists()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (MediaStore.MediaColumns.DATA.equals(columns[i])) {
                    row[i] = file.getAbsolutePath();
                } else if (MediaStore.MediaColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = file.getName();
                } else if (MediaStore.MediaColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                } else if (MediaStore.MediaColumns.MIME_TYPE.equals(columns[i])) {
                    row[i] = getType(uri);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(uri);
        if (file == null) {
            return null;
        }
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp4": return "video/mp4";
            case "gif": return "image/gif";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws here, while the platform's media provider accepts inserts, updates
        // and deletes from callers allowed to write.
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
