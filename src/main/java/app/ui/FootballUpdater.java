/*
 * Runnable dispatching small match-screen jobs by type: close, fetch fixtures, show 60 more
 * matches, or, for any other type, recover from a failed update and schedule a retry.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import ly.lsat.subscriber.FootballActivity;

public final class FootballUpdater implements Runnable {
    public final int type;
    public final FootballActivity activity;

    public FootballUpdater(final FootballActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final FootballActivity activity = this.activity;
        switch (this.type) {
            case 0 -> activity.finish();
            case 1 -> {
                activity.fetchFixtures();
            }
            case 2 -> {
                // Raises the display limit in steps of 60, e.g. from 60 to 120, before redrawing.
                activity.maxDisplayed += 60;
                activity.renderMatches();
            }
            default -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.fetchInProgress = false;
                    ((ProgressBar) activity.screenViews.progressBar).setVisibility(View.GONE);
                    // Matches shown from another day are stale and removed.
                    if (!FootballActivity.formatTime(System.currentTimeMillis(), "yyyy-MM-dd").equals(activity.getPreferences(Context.MODE_PRIVATE).getString("shownDate", ""))) {
                        activity.matchesContainer.removeAllViews();
                    }
                    activity.statusView.setText("تعذر التحديث. البيانات الظاهرة، إن وجدت، محفوظة وليست مباشرة.");
                    // Retries after 300000 ms (5 minutes), only while the screen is resumed.
                    if (activity.isResumed) {
                        activity.handler.postDelayed(activity.refreshRunnable, 300000L);
                    }
                }
            }
        }
    }
}
