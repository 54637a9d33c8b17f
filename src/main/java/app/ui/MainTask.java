/*
 * Runnable that starts the main screen in two steps. Type 0 creates a LinkOpener only if none
 * exists yet and starts it with a type 1 task. Type 1 runs the activity's start with the saved
 * bundle.
 */
package app.ui;

import android.os.Bundle;

import ly.lsat.subscriber.CrashLog;
import ly.lsat.subscriber.MainActivity;

import update.LinkOpener;

public final class MainTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final Bundle bundle;

    public MainTask(final MainActivity mainActivity, final Bundle bundle, final int type) {
        this.type = type;
        this.activity = mainActivity;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final Bundle bundle = this.bundle;
        switch (this.type) {
            case 0 -> {
                if (activity.loadingController == null) activity.loadingController = new LinkOpener(activity);
                activity.loadingController.start(new MainTask(activity, bundle, 1));
            }
            default -> {
                activity.getClass();
                // Any Throwable from start, errors included, becomes a crash report shown on a
                // fallback screen instead of propagating.
                try {
                    activity.start(bundle);
                } catch (final Throwable throwable) {
                    final String buildReport = CrashLog.buildReport(throwable);
                    CrashLog.showFallbackCrash(activity, buildReport, null);
                }
            }
        }
    }
}
