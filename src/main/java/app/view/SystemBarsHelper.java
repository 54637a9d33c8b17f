package app.view;

import android.view.WindowInsetsController;

/** System-bar behaviour for the fullscreen player (API 30+). */
public final class SystemBarsHelper {
    private SystemBarsHelper() {
    }

    /** Hidden bars come back for a moment on a swipe from the screen edge. */
    public static void configure(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
