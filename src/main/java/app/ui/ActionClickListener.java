/*
 * Dispatches a click to one of five behaviors, chosen by the action code given at construction.
 * The target and value fields are cast to a different type for each action, so the caller must
 * pair each code with matching objects. Action 0 toggles mute on the channels screen and reruns an
 * ActionTask. Action 1 shares the target string as plain text through a chooser. Action 2 lists
 * pendingQueue entries in an options dialog, 3 runs a Runnable with haptic feedback unless busy,
 * and any other code dismisses a Dialog and then runs a Runnable.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.runtime.ActionTask;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.MainActivity;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object activity;
    public final Object value;

    /**
     * A wrong pairing of action code and object types shows up only at click time, as a
     * ClassCastException from the casts in onClick.
     */
    public ActionClickListener(Object target, int action, Object value) {
        this.action = action;
        this.activity = target;
        this.value = value;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object argument = this.value;
        Object target = this.activity;
        switch (this.action) {
            case 0:
                // Toggles between zero and the last remembered level
                ChannelsActivity channels = (ChannelsActivity) target;
                float current = channels.volume;
                // volume is the live level and lastVolume the level to restore. For example, 0.6
                // becomes 0 on one click and 0.6 again on the next.
                if (current > 0.0f) {
                    channels.lastVolume = current;
                    channels.volume = 0.0f;
                } else {
                    // When the level is already 0, lastVolume is restored as is; if lastVolume is
                    // also 0, the click leaves the level at 0.
                    channels.volume = channels.lastVolume;
                }
                ((ActionTask) argument).run();
                return;
            case 1:
                Activity activity = (Activity) argument;
                // Here the target holds the shared text and the value holds the launching
                // Activity, the reverse of how action 0 uses them.
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "تقرير خطأ تطبيق ساحل").putExtra(Intent.EXTRA_TEXT, (String) target);
                try {
                    // Any failure to start the chooser is swallowed, so the click then does
                    // nothing.
                    activity.startActivity(Intent.createChooser(shareIntent, "مشاركة التقرير"));
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                MainActivity mainActivity = (MainActivity) target;
                int selected = 0;
                // Slot 0 holds a fixed first option, so the array is one longer than the queue and
                // queue entry i lands at label i + 1; with an empty queue only that option is
                // listed.
                String[] labels = new String[mainActivity.pendingQueue.length() + 1];
                int index = 0;
                labels[0] = "أي فني متاح";
                while (index < mainActivity.pendingQueue.length()) {
                    JSONObject item = mainActivity.pendingQueue.optJSONObject(index);
                    int next = index + 1;
                    // A null entry gets an empty label, so label positions still line up with
                    // queue positions.
                    labels[next] = item == null ? "" : item.optString("name") + " — " + item.optString("address");
                    // Preselect the entry matching the last chosen one
                    if (mainActivity.lastPayload != null && item != null && item.optLong("id") == mainActivity.lastPayload.optLong("id")) {
                        // If several entries share the id, the last one wins; selected stays 0
                        // when nothing matches or lastPayload is null.
                        selected = next;
                    }
                    index = next;
                }
                // The chosen index goes to SelectionListener in mode 1, together with the
                // ActionRunnable passed as value.
                mainActivity.ui.showOptionsDialog("اختر الفني", labels, selected, new SelectionListener(mainActivity, (ActionRunnable) argument, 1));
                return;
            case 3:
                // Clicks are ignored while the screen's busy check reports busy.
                if (((ThemeLayoutHelper) target).busyCheck.isBusy()) {
                    return;
                }
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                ((Runnable) argument).run();
                return;
            // Every code other than 0 to 3 lands here: the dialog is dismissed before the runnable
            // runs.
            default:
                ((Dialog) target).dismiss();
                ((Runnable) argument).run();
                return;
        }
    }
}
