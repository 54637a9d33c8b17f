/*
 * Pads a view from window insets in one of two ways, chosen by mode, and returns the insets
 * unchanged so they keep dispatching to other views.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;

import ly.lsat.subscriber.ReceiptActivity;

public final class SystemInsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int mode;
    public final Object activity;

    public SystemInsetsPaddingListener(int mode, Object target) {
        this.mode = mode;
        this.activity = target;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.mode) {
            case 0: {
                int[] insets = ((ReceiptActivity) this.activity).ui.getSystemInsets(windowInsets);
                // Mode 0 uses the four system inset values directly as left, top, right and bottom
                // padding.
                view.setPadding(insets[0], insets[1], insets[2], insets[3]);
                return windowInsets;
            }
            default: {
                ThemeLayoutHelper helper = (ThemeLayoutHelper) this.activity;
                int[] insets = helper.getSystemInsets(windowInsets);
                // Other modes use fixed 22, 12, 22 and 18 dp padding and add only insets[3], so
                // only the bottom edge grows with the system bars.
                view.setPadding(helper.dpToPx(22.0f), helper.dpToPx(12.0f), helper.dpToPx(22.0f), helper.dpToPx(18.0f) + insets[3]);
                return windowInsets;
            }
        }
    }
}
