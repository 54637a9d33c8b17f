/*
 * Passes width and height to LinearLayout.LayoutParams and adds nothing.
 */
package app.ui;

import android.widget.LinearLayout;

public final class SizedLayoutParams extends LinearLayout.LayoutParams {
    public SizedLayoutParams(int width, int height) {
        super(width, height);
    }
}
