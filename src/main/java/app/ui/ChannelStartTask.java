/*
 * Runnable that starts a channel request only while the dialog it was built with is still the
 * activity's current dialog. It then passes its title, key, uri, shared result holder and that
 * dialog to a BackgroundTask run on the activity's executor.
 */
package app.ui;

import android.app.Dialog;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import ly.lsat.subscriber.ChannelsActivity;

/** Hands the channel request to the activity's executor while its dialog is still the current one. */
public final class ChannelStartTask implements Runnable {
    public final ChannelsActivity activity;
    public final Dialog dialog;
    public final String title;
    public final String channelKey;
    public final Uri uri;
    public final AtomicReference resultRef;

    public ChannelStartTask(
            ChannelsActivity activity,
            Dialog dialog,
            String title,
            String channelKey,
            Uri uri,
            AtomicReference resultRef) {
        this.activity = activity;
        this.dialog = dialog;
        this.title = title;
        this.channelKey = channelKey;
        this.uri = uri;
        this.resultRef = resultRef;
    }

    @Override
    public final void run() {
        // This is an identity check. If the activity's dialog was dismissed or replaced after this
        // task was queued, the task returns and nothing reaches the executor.
        if (activity.dialog != dialog) {
            return;
        }
        BackgroundTask task = new BackgroundTask(
                this, title, channelKey, uri, resultRef, dialog, 0);
        activity.executor.execute(task);
    }
}
