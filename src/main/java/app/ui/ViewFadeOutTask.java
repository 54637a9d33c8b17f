/*
 * Runnable that fades a text view out and then removes it from its parent, with mode selecting
 * which of the two steps a given instance performs.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewFadeOutTask implements Runnable {
    /** 0 = fade the view out, then remove it; 1 = remove the view from its parent. */
    public final int mode;

    public final ViewGroup parent;
    public final TextView view;

    public ViewFadeOutTask(ViewGroup parent, TextView view) {
        mode = 1;
        this.parent = parent;
        this.view = view;
    }

    /**
     * Argument order picks the mode: (view, parent) builds a fade task, while (parent, view)
     * builds a removal task.
     */
    public ViewFadeOutTask(TextView view, ViewGroup parent) {
        mode = 0;
        this.view = view;
        this.parent = parent;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The end action is a new removal task, so the view leaves its parent only after
                // the 260 ms fade has finished.
                view.animate().alpha(0f).setDuration(260)
                        .withEndAction(new ViewFadeOutTask(parent, view)).start();
                break;
            default:
                parent.removeView(view);
                break;
        }
    }
}
