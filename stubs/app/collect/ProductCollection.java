// Bare declaration for a Guava immutable copy inside Media3's MediaPeriodQueueTracker (app.form.ActionRunnable case 1, which no job reaches).
package app.collect;

public class ProductCollection {
    public static ProductCollection from(ProductList list) {
        return null;
    }
}
