/*
 * Exposes downloaded update APKs from the files/updates directory as read-only content URIs ending
 * in update/<name>.apk. Every read goes through file(), which validates the URI and resolves the
 * file. As a result, openFile and query serve only regular files lying directly in that directory,
 * and every write method throws.
 */
package dev.aldefen.app;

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
    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Exactly two path segments are allowed, the first being update; every failure in this
            // block surfaces as FileNotFoundException.
            if (uri.getPathSegments().size() != 2 || !"update".equals(uri.getPathSegments().get(0)))
                throw new Exception();
            File root = new File(getContext().getFilesDir(), "updates").getCanonicalFile();
            String name = uri.getPathSegments().get(1);
            // Refusing a leading dot also excludes .. and hidden names.
            if (!name.endsWith(".apk") || name.contains("/") || name.contains("\\") || name.startsWith("."))
                throw new Exception();
            File file = new File(root, name).getCanonicalFile();
            // Canonical paths are compared, so a name that resolves elsewhere, e.g. through a
            // symbolic link, is rejected.
            if (!root.equals(file.getParentFile()) || !file.isFile()) throw new Exception();
            return file;
        } catch (Exception e) { throw new FileNotFoundException("Update APK is unavailable"); }
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode r is accepted; w or rw fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * The APK MIME type is returned for any URI, without validation.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File file = file(uri);
            // A null projection yields display name and size; columns other than these two are
            // filled with null.
            if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
                        : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
}
