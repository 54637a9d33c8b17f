/*
 * Screen that lists live channels for a signed-in subscriber. onCreate builds the page through
 * ThemeLayoutHelper, puts a status line and an empty channel list inside a pull-to-refresh sheet,
 * then calls loadChannels. loadChannels reads the stored session token, shows a skeleton and the
 * progress bar, and passes the token to an ActionRunnable on the single-thread executor, which
 * receives this activity and so can reach its public fields. Any open dialog is dismissed in
 * onStop and the executor is shut down in onDestroy.
 */
package ly.lsat.subscriber;

import action.ClickRunnable;
import action.DialogRunnable;

import android.app.Activity;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.form.RefreshListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import page.PageSheet;

import androidx.media3.exoplayer.ExoPlayer;

import app.ui.ActionRunnable;
import app.ui.ChannelMenuAction;
import app.ui.EncryptedSessionStore;
import app.ui.ThemeLayoutHelper;

public final class ChannelsActivity extends Activity {
    /**
     * Passed as all four arguments to addSkeletonLoader when a load starts.
     */
    private static final int MODE_SEC = 84;
    /**
     * One worker thread, so queued load tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ThemeLayoutHelper ui;
    /**
     * Guard against overlapping loads. loadChannels sets it and nothing in this class clears it.
     */
    public boolean loading;
    public LinearLayout channelList;
    public TextView statusText;
    public PageSheet pageViews;
    public float volume = 1f;
    public float lastVolume = 1f;
    public int savedOrientation;
    public ExoPlayer player;
    public Dialog dialog;

    /**
     * Walks the tree depth-first. Buttons and edit fields are TextView subclasses, so they get the
     * medium typeface too. Other views are left unchanged.
     */
    public final void applyTypefaceRecursively(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(ui.typefaceMedium);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypefaceRecursively(group.getChildAt(i));
            }
        }
    }

    public final void loadChannels() {
        // A second call while a load is in flight returns at once instead of queuing a duplicate
        // fetch.
        if (loading) return;
        String token = new EncryptedSessionStore(this, "private_session", "lebda.subscriber.session.v1").getToken();
        // With no token nothing is fetched and loading stays false. The user sees a prompt, and
        // the list is cleared so no stale channels remain.
        if (token == null) {
            statusText.setText("سجل الدخول بحساب المشترك لمشاهدة القنوات.");
            channelList.removeAllViews();
            return;
        }
        loading = true;
        // The old list is removed before the skeleton is added, so only the placeholder shows
        // while the task runs.
        channelList.removeAllViews();
        statusText.setText("جارٍ تحميل القنوات…");
        ((ProgressBar)pageViews.progressBar).setVisibility(View.VISIBLE);
        ui.addSkeletonLoader(channelList, MODE_SEC, MODE_SEC, MODE_SEC, MODE_SEC);
        // The fetch runs off the UI thread and receives the token read above, not a fresh read.
        executor.execute(new ActionRunnable(this, 2, token));
    }

    /**
     * Builds a 48dp-high rounded button with ripple and press animation, appends it to root, and
     * returns it so callers can change it further.
     */
    public final TextView addButton(LinearLayout root, String label, Runnable listener) {
        TextView button = ui.createTextView(label, 14f, -1, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(ui.dpToPx(48f));
        button.setPadding(ui.dpToPx(12f), 0, ui.dpToPx(12f), 0);
        android.graphics.drawable.GradientDrawable background = ui.createRoundedDrawable(14f, 536870911, 870962596);
        button.setBackground(ThemeLayoutHelper.createRippleDrawable(background, 1090519039));
        button.setFocusable(true);
        button.setClickable(true);
        ThemeLayoutHelper.addPressAnimator(button);
        // Width -2 is WRAP_CONTENT, so the button fits its label. The 6dp end margin spaces
        // buttons placed side by side in a row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, ui.dpToPx(48f));
        params.setMarginEnd(ui.dpToPx(6f));
        root.addView(button, params);
        // With a null listener the button is still focusable and clickable, but a tap does
        // nothing.
        if (listener != null) button.setOnClickListener(new ClickRunnable(5, listener));
        return button;
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new ThemeLayoutHelper(this);
        ui.applySystemBars(false);
        // The hardware volume keys then change the media stream used for playback, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        pageViews = ui.createSheet("البث المباشر", "قنوات لبدة", R.drawable.ic_arrow_back, new ChannelMenuAction(this, 0), false);
        LinearLayout root = (LinearLayout) pageViews.content;
        ui.addHintText(root, "اختر قناة للمشاهدة داخل التطبيق. اسحب للأسفل لتحديث القائمة.");
        statusText = ui.createTextView("", 14f, ThemeLayoutHelper.mutedTextColor, false);
        root.addView(statusText, ui.createTopMarginParams(12));
        channelList = ui.createVerticalLayout();
        root.addView(channelList, ui.createTopMarginParams(4));
        // The sheet is wrapped for pull-to-refresh, and the listener gets this activity and the
        // refresh view so it can reload and stop the spinner.
        SwipeRefreshLayout refresh = ui.wrapWithRefresh(pageViews, new DialogRunnable(2));
        refresh.setOnRefreshListener(new RefreshListener(this, 12, refresh));
        setContentView((LinearLayout) pageViews.root);
        // Runs last, because it needs statusText, channelList and pageViews to be assigned.
        loadChannels();
    }

    @Override public final void onStop() {
        // The dialog is not left showing while the activity is stopped.
        if (dialog != null) dialog.dismiss();
        super.onStop();
    }

    @Override public final void onDestroy() {
        // Interrupts a running load and drops queued ones. UI work still posted through
        // mainHandler is not cancelled here.
        executor.shutdownNow();
        super.onDestroy();
    }
}
