// Bare declaration for Media3's ListenerSet, named through DefaultAnalyticsCollector by app.ui.DealTask's default branch, which no job reaches.
package androidx.media3.common.util;

public class ListenerSet<T> {
    public void add(T listener) {
    }
}
