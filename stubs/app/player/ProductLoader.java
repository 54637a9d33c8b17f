// Bare declaration for Media3 analytics' MediaPeriodQueueTracker owner (app.form.ActionRunnable case 1, which no job reaches).
package app.player;

import app.core.ProductState;

public class ProductLoader {
    public ProductState state;
}
