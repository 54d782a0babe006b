// Stand-in for Android's media scanner and media provider (the host's part; Robolectric has
// neither): a finished image file under external storage is entered under
// MediaStore.Images.Media.EXTERNAL_CONTENT_URI with its _data path, and announced by notifyChange.
package com.garvenor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HostMediaStore extends ContentProvider {
    /** A file is scanned once it has not been written to for this long, as a closed file would be. */
    static final long SETTLED_MILLIS = 300;
    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};

    private final List<String> paths = new ArrayList<>();
    private final Set<String> seen = new HashSet<>();

    public static HostMediaStore install() {
        return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Enters each settled image file under external storage that is not entered yet. */
    public void scan() {
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (mimeType(file) != null && !seen.contains(file.getAbsolutePath())
                    && System.currentTimeMillis() - file.lastModified() >= SETTLED_MILLIS) {
                seen.add(file.getAbsolutePath());
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType(file));
                Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored, so every row comes back with all three
        // columns, unlike MediaStore, which applies them.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < paths.size(); i++) {
            long id = i + 1;
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == id) {
                cursor.addRow(new Object[]{id, paths.get(i), mimeType(new File(paths.get(i)))});
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.Images.Media.DATA));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where MediaStore gives the row's or table's MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0 rows, unlike MediaStore, which removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows.
        return 0;
    }
}
