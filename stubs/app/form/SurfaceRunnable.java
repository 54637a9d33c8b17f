// Bare declaration for Media3 PlayerView's surface-sync callback (app.form.ActionRunnable case 2, which no job reaches).
package app.form;

public interface SurfaceRunnable extends Runnable {
}
