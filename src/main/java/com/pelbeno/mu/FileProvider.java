/*
 * Serves two fixed files read-only to other apps through content URIs: the error report and an APK
 * kept in the app's cache directory. Every entry point passes the URI through file(), which
 * accepts only these two exact URIs and throws IllegalArgumentException for any other, so no path
 * is ever built from the caller's input. Insert, update and delete always throw, and openFile
 * accepts only mode "r".
 */
package com.pelbeno.mu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Proveedor de contenido de solo lectura con URIs fijas; no se admite una ruta construida desde
 * datos externos.
 */
public final class FileProvider extends ContentProvider {
    public static final Uri REPORT_URI =
        Uri.parse("content://com.pelbeno.mu.files/informe/informe-errores.txt");
    public static final Uri APK_URI =
        Uri.parse("content://com.pelbeno.mu.files/apk/PelbeNo.apk");

    @Override public boolean onCreate() { return true; }

    /**
     * Uses exact Uri equality, so a different path, query or fragment is rejected rather than
     * resolved to some file.
     */
    private File file(Uri uri) {
        if (REPORT_URI.equals(uri)) return ErrorReport.reportFile(getContext());
        if (APK_URI.equals(uri)) return new File(getContext().getCacheDir(), "apk/PelbeNo.apk");
        throw new IllegalArgumentException("URI no permitida");
    }

    @Override public String getType(Uri uri) {
        // Called only so that unknown URIs throw before a MIME type is chosen. Any allowed URI
        // other than the report gets the APK type.
        file(uri);
        return REPORT_URI.equals(uri) ? "text/plain"
                                       : "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Solo lectura");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        // Without a projection, the cursor gets the display-name and size columns. Requested
        // columns that are neither stay null in the single row. Example: projection {"_size", "x"}
        // gives one row {file length, null}.
        String[] cols = projection == null ? new String[] {"_display_name", "_size"} : projection;
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Solo lectura"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Solo lectura"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Solo lectura"); }
}
