// Bare declaration for Media3 analytics' MediaPeriodQueueTracker state (app.form.ActionRunnable case 1, which no job reaches).
package app.core;

import app.player.PlaybackController;
import app.sheet.PageSheet;

public class ProductState {
    public PlaybackController controller;
    public PageSheet pageSheet;
}
