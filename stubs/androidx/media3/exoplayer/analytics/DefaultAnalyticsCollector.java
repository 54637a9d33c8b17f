// Bare declaration for Media3's DefaultAnalyticsCollector (its listener set), named by app.ui.DealTask's default branch, which no job reaches.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public class DefaultAnalyticsCollector {
    public ListenerSet<MediaMetricsListener> listeners;
}
