// Bare declaration for Media3's Timeline as MediaPeriodQueueTracker holds it (app.form.ActionRunnable case 1, which no job reaches).
package app.filter;

public class ProductFilter {
}
