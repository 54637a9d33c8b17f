package action;

import android.view.View;

/** A click listener that runs its Runnable: 5 for the player's buttons, 6 for "continue" after a crash. */
public final class ClickRunnable implements View.OnClickListener {
    public final int id;
    public final Runnable action;

    public ClickRunnable(int id, Runnable action) {
        this.id = id;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        action.run();
    }
}
