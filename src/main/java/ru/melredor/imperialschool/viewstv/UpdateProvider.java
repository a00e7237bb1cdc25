/*
 * Serves one cached update package, tv-update/update.apk under the app cache directory, read-only
 * through a content URI whose path is /update.apk. file() validates the URI and checks that the
 * file exists, openFile and query both rely on it, and insert, delete and update throw.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    /**
     * Accepts only the exact /update.apk path with no query and no fragment, and only when the
     * file exists; every other case throws FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/update.apk".equals(uri.getPath())
                || uri.getQuery() != null
                || uri.getFragment() != null) {
            throw new FileNotFoundException();
        }
        File file = new File(getContext().getCacheDir(),
                "tv-update/update.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the package MIME type for any URI, without validating it.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw" or "w" fails as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns null instead of throwing when the URI is invalid or the file is missing. A null
     * projection defaults to display name and size, and any other requested column is left null in
     * the single row.
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            if (columns == null) columns = new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) {
                    values[i] = "ImperialSchoolViewsTV.apk";
                } else if (columns[i].equals(OpenableColumns.SIZE)) {
                    values[i] = file.length();
                }
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {
        throw new UnsupportedOperationException();
    }
}
