/*
 * Sets the look of the status and navigation bar icons through the window's insets controller. It
 * does nothing if there is no controller yet.
 */
package app.runtime;

import android.view.Window;
import android.view.WindowInsetsController;

import app.ui.ThemeLayoutHelper;

/** API 30+: light or dark system-bar icons, posted once the decor view exists. */
public final class WindowStatusRunnable implements Runnable {
    public final Window window;
    public final boolean lightStatusBar;
    public final int id;

    public WindowStatusRunnable(Window window, boolean lightStatusBar, int id) {
        this.window = window;
        this.lightStatusBar = lightStatusBar;
        this.id = id;
    }

    @Override
    public void run() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        int wanted = (lightStatusBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                | (ThemeLayoutHelper.darkMode ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        // The mask names both flags, so any flag left out of wanted is cleared. Status icons use
        // the light-bar look only when asked, and navigation icons use it unless dark mode is on.
        controller.setSystemBarsAppearance(wanted, light);
    }
}
