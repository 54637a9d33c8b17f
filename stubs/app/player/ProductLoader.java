// Bare declaration for Media3 analytics' MediaPeriodQueueTracker owner (app.form.ActionRunnable case 1, which no job reaches).
package app.player;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public class ProductLoader {
    public DefaultAnalyticsCollector state;
}
