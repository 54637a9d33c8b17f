// Bare declaration for Media3's PlayerId and its LogSessionIdApi31 holder, named by app.ui.DealTask's default branch, which no job reaches.
package androidx.media3.exoplayer.analytics;

import android.media.metrics.LogSessionId;

public class PlayerId {
    public LogSessionIdApi31 logSessionIdApi31;

    public static class LogSessionIdApi31 {
        public LogSessionId logSessionId;
    }
}
