/*
 * Applies window insets to a page sheet, all taken from helper.getSystemInsets plus the fixed
 * offsets. The root view gets side padding, the sheet gets top padding, the footer gets a bottom
 * margin and a visibility, and the content gets bottom padding.
 */
package app.ui;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import page.PageSheet;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final ThemeLayoutHelper helper;
    public final PageSheet views;
    public final int topOffset;
    public final int bottomOffset;

    public WindowInsetsListener(ThemeLayoutHelper helper, PageSheet views, int topOffset, int bottomOffset) {
        this.helper = helper;
        this.views = views;
        this.topOffset = topOffset;
        this.bottomOffset = bottomOffset;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        ThemeLayoutHelper helper = this.helper;
        int[] systemInsets = helper.getSystemInsets(insets);
        view.setPadding(systemInsets[0], 0, systemInsets[2], 0);
        PageSheet views = this.views;
        ((LinearLayout) views.sheet).setPadding(((LinearLayout) views.sheet).getPaddingLeft(), systemInsets[1] + topOffset,
                ((LinearLayout) views.sheet).getPaddingRight(), ((LinearLayout) views.sheet).getPaddingBottom());
        // A positive value at index 4 hides the footer and takes over the content's bottom
        // padding.
        boolean hidden = systemInsets[4] > 0;
        boolean hasActions = ((LinearLayout) views.footer).getChildCount() > 0;
        ((LinearLayout) views.footer).setVisibility(hasActions && !hidden ? View.VISIBLE : View.GONE);
        ((LinearLayout) views.footer).setPadding(helper.dpToPx(6), helper.dpToPx(6),
                helper.dpToPx(6), helper.dpToPx(6));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout) views.footer).getLayoutParams();
        int footerTargetMargin = systemInsets[3] + helper.dpToPx(10);
        // The layout params are reassigned only when the margin has changed, because
        // setLayoutParams triggers a new layout pass.
        if (params.bottomMargin != footerTargetMargin) { params.bottomMargin = footerTargetMargin; ((LinearLayout) views.footer).setLayoutParams(params); }
        // Example with bottomOffset 8: index 4 at 300 gives 308. Otherwise, a footer with children
        // gives 8, and an empty footer with index 3 at 48 gives 56.
        int bottomGap = hidden ? systemInsets[4] : (hasActions ? 0 : systemInsets[3]);
        ((LinearLayout) views.content).setPadding(((LinearLayout) views.content).getPaddingLeft(), ((LinearLayout) views.content).getPaddingTop(),
                ((LinearLayout) views.content).getPaddingRight(), bottomGap + bottomOffset);
        // In that case, ActionRunnable code 19 is posted to the focused view so that it runs after
        // this pass.
        if (hidden) { View focused = helper.activity.getCurrentFocus();
            if (focused != null) focused.post(new ActionRunnable(helper, 19, focused)); }
        return insets;
    }
}
