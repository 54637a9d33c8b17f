/*
 * Starts a view's repeating work when the view attaches to a window and stops it on detach, so
 * nothing keeps running for a view that is off screen.
 */
package attach;

import android.animation.ValueAnimator;
import android.view.View;

import app.ui.BannerCarousel;

/**
 * Runs a view's repeating work only while it is attached: 2 the banner carousel's auto-advance,
 * 3 a skeleton's pulse animation.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    /**
     * Id 2 means target is a BannerCarousel; any other value means a ValueAnimator, so a
     * mismatched target fails its cast.
     */
    public final int id;
    public final Object target;

    public AttachStateListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (id == 2) {
            BannerCarousel carousel = (BannerCarousel) target;
            // The first advance waits 7000 ms after each attach.
            carousel.postDelayed(carousel.autoAdvance, 7000);
        } else {
            ((ValueAnimator) target).start();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (id == 2) {
            BannerCarousel carousel = (BannerCarousel) target;
            // Removes the pending advance so it cannot fire while the view is detached.
            carousel.removeCallbacks(carousel.autoAdvance);
        } else {
            ((ValueAnimator) target).cancel();
        }
    }
}
