// Bare declaration for a Guava list of media periods inside Media3's MediaPeriodQueueTracker (app.form.ActionRunnable case 1, which no job reaches).
package app.collect;

public interface ProductList {
    boolean isEmpty();

    Object get(int index);
}
