/*
 * Applies one visibility value to three panels and a status text, but only while the shared
 * fullscreen flag is set; otherwise it forces them visible.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class VisibilityConsumer implements IntConsumer {
    /**
     * A one-element array shared with FullscreenToggleListener and read on every accept call.
     */
    public final boolean[] fullscreenState;
    public final LinearLayout topPanel;
    public final TextView statusText;
    public final LinearLayout middlePanel;
    public final LinearLayout bottomPanel;

    public VisibilityConsumer(boolean[] fullscreenState, LinearLayout topPanel, LinearLayout middlePanel, LinearLayout bottomPanel, TextView statusText) {
        this.fullscreenState = fullscreenState;
        this.topPanel = topPanel;
        this.middlePanel = middlePanel;
        this.bottomPanel = bottomPanel;
        this.statusText = statusText;
    }

    @Override
    public final void accept(int value) {
        // Outside fullscreen the panels always stay visible
        if (!this.fullscreenState[0]) {
            // So accept(8) outside fullscreen still leaves all four views visible.
            value = 0;
        }

        this.topPanel.setVisibility(value);
        this.middlePanel.setVisibility(value);
        this.bottomPanel.setVisibility(value);
        this.statusText.setVisibility(value);
    }
}
