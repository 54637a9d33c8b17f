/*
 * Holds a card id and, when run, passes it to the activity's openCard, so opening the card can be
 * posted or deferred.
 */
package app.ui;

import ly.lsat.subscriber.MainActivity;

public final class IdRunnable implements Runnable {
    public final MainActivity activity;
    public final long id;

    public IdRunnable(MainActivity mainActivity, long id) {
        this.activity = mainActivity;
        this.id = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.openCard(this.id);
    }
}
