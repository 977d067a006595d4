/*
 * openFile and getType take the file path straight from the URI path. openFile first passes it
 * through getFile, which resolves it to canonical form and refuses anything outside the canonical
 * data directory. Files always open read-only whatever mode is asked for, query returns no cursor,
 * and insert, delete and update throw.
 */
package com.melvivik.android.etext.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Serves the app's own files read-only as content://&lt;authority&gt;/&lt;absolute path&gt;, so that
 * the media player and other apps can open them. Only files inside the app's data directory are
 * served.
 */
public class FileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        // For example, /a/Book.PDF gives pdf. A path with no dot makes lastIndexOf return -1, so
        // the whole path, lowercased, is used as the extension.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        try {
            File dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalFile();
            // Canonical forms resolve dot-dot segments and links, so the prefix test checks where
            // the file really is.
            File file = new File(uri.getPath()).getCanonicalFile();
            // The added separator keeps a sibling such as data dir app2 from matching data dir
            // app, and also rejects the data directory itself.
            if (!file.getPath().startsWith(dataDir.getPath() + File.separator)) {
                throw new FileNotFoundException(uri.getPath());
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException(uri.getPath());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
