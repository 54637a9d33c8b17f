/*
 * Dialog key listener that consumes the back key (code 4) so the dialog is not cancelled, and only
 * on key release (action 1) sends the whole task to the background.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final Activity activity;

    public BackKeyListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(DialogInterface d, int code, KeyEvent e) {
        if (code == 4) {
            if (e.getAction() == 1) this.activity.moveTaskToBack(true);
            return true;
        }
        return false;
    }
}
