// Bare declaration for the Player as Media3 analytics' MediaPeriodQueueTracker sees it (app.form.ActionRunnable case 1, which no job reaches).
package app.player;

public interface PlaybackController {
    Object snapshot();
}
