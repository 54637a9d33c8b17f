package app.ui;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses its dialog on a click from any view.
 */
public final class DismissClickListener implements View.OnClickListener {
    public final int index;
    public final Dialog d;

    public DismissClickListener(Dialog d, int index) {
        this.index = index;
        this.d = d;
    }

    @Override
    public final void onClick(View v) {
        d.dismiss();
    }
}
