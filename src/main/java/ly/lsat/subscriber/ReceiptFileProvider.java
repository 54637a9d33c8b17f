/*
 * Exposes receipt PNG files from the app cache's receipts folder to other apps through read-only
 * content URIs. openFile and query both resolve the URI through getReceiptFile, which maps the
 * last path segment to a file and throws FileNotFoundException for a bad name or a missing file.
 * openFile lets that exception propagate, while query answers null. insert, delete and update are
 * unsupported.
 */
package ly.lsat.subscriber;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

public final class ReceiptFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/png"; }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only the exact mode r is accepted; w, rw or rwt raise SecurityException before any file
        // lookup.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        return android.os.ParcelFileDescriptor.open(getReceiptFile(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final java.io.File file;
        try { file = getReceiptFile(uri); } catch (java.io.FileNotFoundException e) { return null; }
        // A null projection means the two standard openable columns; any other requested column is
        // returned as null.
        String[] columns = projection == null ? new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE} : projection;
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns, 1);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(columns[i])) values[i] = file.getName();
            else if (android.provider.OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }

    // Only plain PNG file names inside the cache's "receipts" folder are served.
    public java.io.File getReceiptFile(Uri uri) throws java.io.FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The name must use letters, digits, dots, underscores or hyphens and end in lowercase
        // .png, so a-1.png passes while a b.png, x.PNG or any name with a slash is rejected.
        if (name == null || !name.matches("[A-Za-z0-9._-]+\\.png")) throw new java.io.FileNotFoundException();
        java.io.File option = new java.io.File(new java.io.File(getContext().getCacheDir(), "receipts"), name);
        // A missing path or a directory fails isFile and is reported as not found.
        if (!option.isFile()) throw new java.io.FileNotFoundException();
        return option;
    }
}
