// Bare declaration for Media3's ExoPlayerImpl (its analytics collector), named by app.ui.DealTask's default branch, which no job reaches.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public class ExoPlayerImpl {
    public DefaultAnalyticsCollector analyticsCollector;
}
