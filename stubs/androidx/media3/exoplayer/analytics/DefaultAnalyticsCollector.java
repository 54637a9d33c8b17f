// Bare declaration for Media3's DefaultAnalyticsCollector (its listener set, player and media-period
// queue tracker), named by app.ui.DealTask's default branch and app.form.ActionRunnable case 1,
// which no job reaches.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.source.MediaSource;

import app.collect.ProductCollection;
import app.filter.ProductFilter;
import app.player.PlaybackController;

public class DefaultAnalyticsCollector {
    public ListenerSet<MediaMetricsListener> listeners;
    public PlaybackController player;
    public MediaPeriodQueueTracker mediaPeriodQueueTracker;

    public static class MediaPeriodQueueTracker {
        public ProductCollection mediaPeriodQueue;
        public MediaSource.MediaPeriodId playingMediaPeriod;
        public MediaSource.MediaPeriodId readingMediaPeriod;
        public MediaSource.MediaPeriodId currentPlayerMediaPeriod;
        public ProductFilter period;

        public static MediaSource.MediaPeriodId findCurrentPlayerMediaPeriodInQueue(PlaybackController player,
                ProductCollection mediaPeriodQueue, MediaSource.MediaPeriodId playingMediaPeriod, ProductFilter period) {
            return null;
        }

        public void updateMediaPeriodTimelines(Object timeline) {
        }
    }
}
