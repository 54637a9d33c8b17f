// Bare declaration for Media3 analytics' MediaPeriodQueueTracker (app.form.ActionRunnable case 1, which no job reaches); not the app's page.PageSheet.
package app.sheet;

import app.collect.ProductCollection;
import app.filter.ProductFilter;
import app.net.HttpResponse;
import app.player.PlaybackController;

public class PageSheet {
    public ProductCollection collection;
    public HttpResponse first;
    public HttpResponse selected;
    public HttpResponse current;
    public ProductFilter filter;

    public static HttpResponse resolveCurrent(PlaybackController controller, ProductCollection collection,
            HttpResponse first, ProductFilter filter) {
        return null;
    }

    public void update(Object timeline) {
    }
}
