// Stand-in for Media3's MediaItem (androidx.media3 cannot run here): a media item is its URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    public static MediaItem fromUri(Uri uri) {
        if (uri == null) throw new NullPointerException("uri");
        return new MediaItem(new LocalConfiguration(uri));
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }
}
