/*
 * Toggles fullscreen for the player in the channels dialog on each click. The flag lives in a
 * one-element boolean array shared with VisibilityConsumer, so flipping it here also changes how
 * that consumer treats the value it is given. Each click flips the flag, updates the label and
 * hides or shows the dialog window's system bars. It then hides or shows the player controls and
 * passes GONE or VISIBLE to the consumer.
 */
package app.ui;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import app.view.SystemBarsHelper;

import ly.lsat.subscriber.ChannelsActivity;

public final class FullscreenToggleListener implements View.OnClickListener {
    public final TextView toggleLabel;
    public final ChannelsActivity activity;
    public final LinearLayout panel;
    public final VisibilityConsumer visibilityConsumer;
    public final PlayerView controller;
    public final boolean[] fullscreenState;

    public FullscreenToggleListener(ChannelsActivity channels, boolean[] fullscreenState, TextView textView, LinearLayout linearLayout, PlayerView retryController, VisibilityConsumer visibilityConsumer) {
        this.activity = channels;
        this.fullscreenState = fullscreenState;
        this.toggleLabel = textView;
        this.panel = linearLayout;
        this.controller = retryController;
        this.visibilityConsumer = visibilityConsumer;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChannelsActivity channels = this.activity;
        channels.getClass();
        boolean[] fullscreen = this.fullscreenState;
        // The flag is flipped first, so every later read of fullscreen[0] sees the new state.
        boolean enabled = !fullscreen[0];
        fullscreen[0] = enabled;
        String label = enabled ? "تصغير الشاشة" : "ملء الشاشة";
        TextView textView = this.toggleLabel;
        textView.setText(label);
        // With no dialog the window step is skipped, but the label, the controls and the panels
        // still change.
        Dialog dialog = channels.dialog;
        if (dialog != null) {
            View decorView = dialog.getWindow().getDecorView();
            // API 30 and up use WindowInsetsController; older versions fall back to the deprecated
            // setSystemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController insetsController = decorView.getWindowInsetsController();
                if (insetsController != null) {
                    SystemBarsHelper.configure(insetsController);
                    if (fullscreen[0]) {
                        insetsController.hide(WindowInsets.Type.systemBars());
                    } else {
                        insetsController.show(WindowInsets.Type.systemBars());
                    }
                }
            } else {
                decorView.setSystemUiVisibility(fullscreen[0] ? 4102 : 0);
            }
            // Asks the panel to receive insets again after the bars change, so its padding can
            // follow.
            this.panel.requestApplyInsets();
        }

        if (fullscreen[0]) {
            this.controller.hideController();
        } else {
            this.controller.showController();
        }

        // 8 (View.GONE) hides the panels in fullscreen; 0 (View.VISIBLE) shows them.
        int visibility = 0;
        if (fullscreen[0]) {
            visibility = 8;
        }

        visibilityConsumer.accept(visibility);
    }
}
