// Bare declaration for Media3's obfuscated MediaMetricsListener (its PlaybackSession d), named by app.ui.DealTask's default branch, which no job reaches.
package Y;

import android.content.Context;
import android.media.metrics.PlaybackSession;

public class i_2 {
    public PlaybackSession d;

    public i_2(Context context, PlaybackSession session) {
    }
}
