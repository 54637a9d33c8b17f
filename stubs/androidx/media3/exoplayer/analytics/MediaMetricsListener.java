// Bare declaration for Media3's MediaMetricsListener (its playback session), named by app.ui.DealTask's default branch, which no job reaches.
package androidx.media3.exoplayer.analytics;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public class MediaMetricsListener {
    public PlaybackSession playbackSession;

    public MediaMetricsListener(Context context, PlaybackSession playbackSession) {
    }
}
