package action;

import android.view.View;

import app.ui.BannerCarousel;

/**
 * A Runnable picked by id. Most ids are placeholders that a later setOnClickListener or
 * setOnRefreshListener replaces, so they do nothing. 17 advances a banner carousel and comes
 * back after 7 s; 20 hides a banner card once its fade-out has ended.
 */
public final class DialogRunnable implements Runnable {
    public final int id;
    public final Object target;

    public DialogRunnable(int id) {
        this(id, null);
    }

    public DialogRunnable(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        switch (id) {
            case 17:
                BannerCarousel carousel = (BannerCarousel) target;
                carousel.goToPage(carousel.currentIndex + 1, true);
                carousel.postDelayed(this, 7000);
                return;
            case 20:
                ((View) target).setVisibility(View.INVISIBLE);
                return;
            default:
        }
    }
}
