/*
 * Serves as a ValueAnimator's update listener and pushes each frame's value into target. The
 * animator must produce floats, because the value is cast to Float.
 */
package widget;

import android.animation.ValueAnimator;
import android.view.View;

import app.ui.ProgressRingView;

/** Applies an animated value: 1 as a view's alpha (skeleton pulse), 2 as a ring's progress. */
public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int id;

    public AnimationUpdater(Object target, int id) {
        this.target = target;
        this.id = id;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        // Only id 2 drives the ring; any other id sets alpha. invalidate makes the ring redraw
        // with the new progress.
        if (id == 2) {
            ProgressRingView ring = (ProgressRingView) target;
            ring.progress = value;
            ring.invalidate();
        } else {
            ((View) target).setAlpha(value);
        }
    }
}
