/*
 * Handles the update-policy dialog's button. With closeApp set it finishes the activity; otherwise
 * it dismisses the dialog, clears the host's reference to it, and runs the continuation once.
 * UpdateResultRunnable shares the callbackDone flag on LinkOpener, so whichever path gets there
 * first runs the callback and the other skips it.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import ly.lsat.subscriber.MainActivity;

import update.LinkOpener;

public final class UpdateDialogClickListener implements View.OnClickListener {
    public final LinkOpener host;
    public final boolean closeApp;
    public final MainTask callback;

    public UpdateDialogClickListener(LinkOpener host, boolean closeApp, MainTask callback) {
        this.host = host;
        this.closeApp = closeApp;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        boolean exit = closeApp;
        LinkOpener host = this.host;
        if (exit) {
            MainActivity activity = (MainActivity) host.activity;
            activity.finish();
        } else {
            Dialog dialog = (Dialog) host.dialog;
            dialog.dismiss();
            // With the reference cleared, a later UpdateResultRunnable finds no dialog to dismiss.
            host.dialog = null;
            MainTask task = this.callback;
            if (!host.callbackDone) {
                host.callbackDone = true;
                task.run();
            }
        }
    }
}
