/*
 * Serves a single file from the app's cache directory as a read-only stream, whatever URI or mode
 * is asked for, and always reports the APK type. Query, insert, update and delete do nothing and
 * return null or 0.
 */
package com.garnoza.sport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the verified update to the installer: content://com.garnoza.sport.updates/sport-update.apk, read-only. */
public final class UpdateProvider extends ContentProvider {
    /**
     * Returning true reports a successful load; there is nothing to prepare because the file is
     * looked up again on each openFile call.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Both uri and mode are ignored, so every path under the authority opens the same file. If no
     * file has been written yet, open throws the FileNotFoundException back to the caller.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "sport-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Fixed for every URI; the test reads it back through the ContentResolver to match the
     * installer intent's type.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
