/*
 * Stacks banner cards in one FrameLayout and shows one at a time, switching with a fade-and-slide
 * animation. currentIndex names the visible child and, once dots and ui are set, drives the page
 * indicator. The touch handlers record where a gesture starts and claim it from the parent once it
 * moves sideways past the system touch slop. On release they page only if the drag was long
 * enough, and a release without a swipe becomes a click.
 */
package app.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import action.DialogRunnable;

public final class BannerCarousel extends FrameLayout {
    public LinearLayout dots;
    public ThemeLayoutHelper ui;
    public int currentIndex;
    public float touchStartX;
    public boolean swiping;
    /**
     * A manual swipe removes this runnable and posts it again, so its 7 second delay starts over.
     */
    public final DialogRunnable autoAdvance = new DialogRunnable(17, this);
    public final int touchSlop;

    public BannerCarousel(Activity activity) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * The selected dot is 20 dp wide in the primary color, and the others are 6 dp wide in the
     * handle color. ui must be set whenever dots is.
     */
    public final void updateDots() {
        if (dots != null) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                View childAt = dots.getChildAt(i);
                boolean selected = i == this.currentIndex;
                childAt.setBackground(ui.createRoundedDrawable(3.0f, selected ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.handleColor, 0));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) childAt.getLayoutParams();
                layoutParams.width = ui.dpToPx(selected ? 20.0f : 6.0f);
                childAt.setLayoutParams(layoutParams);
            }
        }
    }

    public final void goToPage(int page, boolean forward) {
        int childCount = getChildCount();
        if (childCount >= 2) {
            // Wraps any index, including negative ones. With 3 cards, page -1 gives ((-1 % 3) + 3)
            // % 3 = 2 and page 3 gives 0. With fewer than 2 cards the method does nothing.
            int target = ((page % childCount) + childCount) % childCount;
            if (target != this.currentIndex) {
                View current = getChildAt(this.currentIndex);
                View next = getChildAt(target);
                // Over 320 ms, the outgoing card slides a quarter of the width in the swipe
                // direction. The incoming card starts a quarter of the width on the opposite side
                // and slides to 0.
                float offset = (forward ? 1 : -1) * getWidth() * 0.25f;
                current.animate().alpha(0.0f).translationX(offset).setDuration(320L).withEndAction(new DialogRunnable(20, current)).start();
                next.setAlpha(0.0f);
                next.setTranslationX(-offset);
                next.setVisibility(View.VISIBLE);
                next.animate().alpha(1.0f).translationX(0.0f).setDuration(320L).start();
                this.currentIndex = target;
                updateDots();
            }
        }
    }

    @Override // android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == 0) {
            this.touchStartX = motionEvent.getX();
            this.swiping = false;
        } else if (motionEvent.getActionMasked() == 2 && Math.abs(motionEvent.getX() - this.touchStartX) > this.touchSlop) {
            this.swiping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // When no card took the DOWN, later events skip onInterceptTouchEvent, so the drag is
        // measured here.
        onInterceptTouchEvent(motionEvent);
        if (motionEvent.getActionMasked() == 1 && this.swiping) {
            float dx = motionEvent.getX() - this.touchStartX;
            // A page turn needs a drag of three times the slop, for example 24 px with an 8 px
            // slop. A shorter swipe just ends.
            if (Math.abs(dx) > this.touchSlop * 3) {
                DialogRunnable autoAdvance = this.autoAdvance;
                removeCallbacks(autoAdvance);
                goToPage(this.currentIndex + (dx > 0.0f ? 1 : -1), dx > 0.0f);
                postDelayed(autoAdvance, 7000L);
            }
            this.swiping = false;
            return true;
        }
        if (motionEvent.getActionMasked() == 1) {
            super.performClick();
            return true;
        }
        // Returning true for every event keeps the carousel receiving the rest of the gesture.
        return true;
    }
}
