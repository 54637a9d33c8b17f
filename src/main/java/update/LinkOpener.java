package update;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.R;

import org.json.JSONObject;

import app.form.ActionRunnable;
import app.form.PolicyInfo;
import app.ui.MainTask;
import app.ui.PolicyFetchTask;
import app.ui.ThemeLayoutHelper;
import app.ui.UpdateDialogClickListener;

/**
 * The update gate at launch. start fetches the update policy off the UI thread, and its result
 * either shows the update dialog or runs the start callback. callbackDone keeps that callback to
 * one run, whichever path gets there first.
 */
public final class LinkOpener {
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Dialog dialog;
    public boolean fetching;
    public boolean cancelled;
    public boolean callbackDone;

    public LinkOpener(MainActivity activity) {
        this.activity = activity;
    }

    public final void start(MainTask callback) {
        fetching = true;
        executor.execute(new PolicyFetchTask(this, callback, 0));
        // A slow update.php does not hold the app back for long: proceed starts it after 3 s, and
        // the policy still applies when it arrives.
        new Handler(Looper.getMainLooper()).postDelayed(new PolicyFetchTask(this, callback, 1), 3000);
    }

    // Only while the policy is still being fetched; once it is in, its dialog decides.
    public final void proceed(MainTask callback) {
        if (cancelled || !fetching || callbackDone) return;
        callbackDone = true;
        callback.run();
    }

    /**
     * hard gives the blocking dialog, whose second button closes the app; otherwise it is
     * "later", which goes on with the start. fresh is false when the policy is the stored copy.
     */
    public final void showPolicy(PolicyInfo policy, boolean hard, boolean fresh, MainTask callback) {
        // The gate can run before MainActivity.start has made the activity's helper.
        ThemeLayoutHelper ui = activity.ui != null ? activity.ui : new ThemeLayoutHelper(activity);
        LinearLayout content = ui.createVerticalLayout();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(ui.createIconBadge(R.drawable.ic_sync, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, 60, 30, true));
        TextView title = ui.createTextView(hard ? "يلزم تحديث التطبيق" : "يتوفر إصدار جديد", 18f, ThemeLayoutHelper.textColor, true);
        title.setGravity(Gravity.CENTER);
        content.addView(title, ui.createTopMarginParams(14));
        String text = hard
                ? "لم يعد هذا الإصدار مدعومًا. حدّث التطبيق لمتابعة استخدامه."
                : "حدّث التطبيق للحصول على أحدث الخدمات والإصلاحات.";
        if (!fresh) text += "\nتعذر التحقق من التحديثات الآن، وهذا بحسب آخر تحقق محفوظ.";
        TextView message = ui.createTextView(text, 14.5f, ThemeLayoutHelper.mutedTextColor, false);
        message.setGravity(Gravity.CENTER);
        content.addView(message, ui.createTopMarginParams(6));
        Dialog dialog = ui.createDialog(content);
        dialog.setCancelable(false);
        // Opens policy.url; the helper shows the toast when nothing can open it.
        ui.addPrimaryButton(content, "تحديث الآن", 0, new ActionRunnable(this, policy, ui, 20));
        TextView other = ui.createTextView(hard ? "إغلاق التطبيق" : "لاحقًا", 15f, ThemeLayoutHelper.mutedTextColor, true);
        other.setGravity(Gravity.CENTER);
        other.setMinHeight(ui.dpToPx(48f));
        other.setOnClickListener(new UpdateDialogClickListener(this, hard, callback));
        content.addView(other, ui.createTopMarginParams(6));
        this.dialog = dialog;
        dialog.show();
    }

    public static PolicyInfo parsePolicy(JSONObject json) {
        PolicyInfo policy = new PolicyInfo();
        policy.hardLimit = json.optInt("hardLimit");
        policy.softLimit = json.optInt("softLimit");
        policy.url = json.optString("url");
        return policy;
    }
}
