// Stand-in for Media3's MediaSource (androidx.media3 cannot run here). prepareSource() fetches the
// media item's URI and returns when the server has answered; releaseSource() abandons the fetch.
// (The real methods take a caller and listeners; here the player simply waits on a thread.)
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

import java.io.IOException;

public interface MediaSource {
    /** Bare declaration of the media-period id that the dead branches of app.form.ActionRunnable and app.ui.DispatchRunnable name. */
    final class MediaPeriodId {
    }

    void prepareSource() throws IOException;

    void releaseSource();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
