/*
 * Applies window insets to a payment screen: the view receiving insets takes the side insets and
 * the larger of two bottom values, and the page sheet's content gets the top inset plus a fixed
 * extra offset.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import ly.lsat.subscriber.PaymentActivity;

import page.PageSheet;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int extraTop;
    public final PaymentActivity activity;
    public final PageSheet container;

    public PaddingInsetsListener(PaymentActivity activity, PageSheet container, int extraTop) {
        this.activity = activity;
        this.container = container;
        this.extraTop = extraTop;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        PaymentActivity activity = this.activity;
        int[] insetsArray = activity.ui.getSystemInsets(insets);
        // No top padding here; the top inset is applied inside the sheet content instead. The
        // bottom uses the larger of elements 3 and 4.
        view.setPadding(insetsArray[0], 0, insetsArray[2], Math.max(insetsArray[3], insetsArray[4]));
        PageSheet pageSheet = container;
        LinearLayout container = (LinearLayout) pageSheet.content;
        // Sides are 16 dp and the bottom is 18 dp. The top is element 1 plus extraTop, for example
        // 24 + 8 = 32 px.
        container.setPadding(activity.ui.dpToPx(16), insetsArray[1] + extraTop, activity.ui.dpToPx(16), activity.ui.dpToPx(18));
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }
}
