/*
 * Applies a fetched or cached update policy on the UI thread. It clears the host's fetching flag,
 * then stops if the host was cancelled or the activity is finishing or destroyed. Otherwise it
 * caches a freshly fetched policy, closes any open dialog, and either shows the policy or runs the
 * continuation once.
 */
package app.ui;

import android.app.Dialog;

import ly.lsat.subscriber.MainActivity;

import org.json.JSONObject;

import app.form.PolicyInfo;
import update.LinkOpener;

public final class UpdateResultRunnable implements Runnable {
    public final LinkOpener host;
    public final boolean applyPolicy;
    public final JSONObject policyJson;
    public final PolicyInfo policy;
    public final MainTask callback;

    public UpdateResultRunnable(
            LinkOpener host,
            boolean applyPolicy,
            JSONObject policyJson,
            PolicyInfo policy,
            MainTask callback) {
        this.host = host;
        this.applyPolicy = applyPolicy;
        this.policyJson = policyJson;
        this.policy = policy;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LinkOpener host = this.host;
        // Reset before the early returns, so the flag is cleared even when a later check stops the
        // run.
        host.fetching = false;
        if (host.cancelled) return;
        MainActivity activity = (MainActivity) host.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean applyPolicy = this.applyPolicy;
        if (applyPolicy) {
            activity.getSharedPreferences("app_update", 0)
                    .edit()
                    .putString("policy", policyJson.toString())
                    .apply();
        }
        Dialog dialog = (Dialog) host.dialog;
        if (dialog != null) {
            dialog.dismiss();
            host.dialog = null;
        }
        MainTask callback = this.callback;
        PolicyInfo policy = this.policy;
        // A hardLimit above 182 shows the policy with true as the second argument, whatever its
        // source. A softLimit above 182 shows it with false, but only for a fresh fetch. With
        // hardLimit 182 and softLimit 183, a fetched policy takes the second branch and a cached
        // one takes the third.
        if (policy != null && 182 < policy.hardLimit) {
            host.showPolicy(policy, true, applyPolicy, callback);
        } else if (applyPolicy && 182 < policy.softLimit) {
            host.showPolicy(policy, false, true, callback);
        } else if (!host.callbackDone) {
            host.callbackDone = true;
            callback.run();
        }
    }
}
