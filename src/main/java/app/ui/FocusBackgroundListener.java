/*
 * Focus listener that swaps a container's background between a focused and an unfocused drawable.
 * While the field's error view is visible, it keeps whatever background is already set.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.InputField;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final InputField channelView;
    public final LinearLayout container;
    public final GradientDrawable focusedBackground;
    public final GradientDrawable unfocusedBackground;

    public FocusBackgroundListener(
            InputField channelView,
            LinearLayout container,
            GradientDrawable focusedBackground,
            GradientDrawable unfocusedBackground) {
        this.channelView = channelView;
        this.container = container;
        this.focusedBackground = focusedBackground;
        this.unfocusedBackground = unfocusedBackground;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The cast requires errorView to be a TextView or null. A null error view counts as no
        // error, so the background is still switched.
        TextView messageView = (TextView) channelView.errorView;
        if (messageView != null && messageView.getVisibility() == View.VISIBLE) {
            return;
        }
        container.setBackground(hasFocus ? focusedBackground : unfocusedBackground);
    }
}
