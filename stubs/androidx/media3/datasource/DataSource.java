// Stand-in for Media3's DataSource (androidx.media3 cannot run here). It only opens: open(uri)
// fetches the resource (the real one takes a DataSpec) and close() abandons the fetch.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    /** Requests the resource; returns its length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    /** Abandons the request; a pending open() then fails. */
    void close();

    interface Factory {
        DataSource createDataSource();
    }
}
