// Bare declaration for a Guava-built media-period list inside Media3's MediaPeriodQueueTracker (app.form.ActionRunnable case 1, which no job reaches).
package app.collect;

public interface ProductResult {
    ProductList toList();
}
