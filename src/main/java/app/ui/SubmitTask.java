package app.ui;

import android.view.View;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONObject;

/**
 * Sends one electronic-payment request on the executor, then hands the reply to onSuccess on the
 * UI thread. Errors go to app.form.ActionRunnable kind 18.
 */
public final class SubmitTask implements Runnable {
    public final PaymentActivity activity;
    public final JSONObject request;
    public final String token;
    public final JsonCallback onSuccess;
    /** Null while the request runs; once set, the next run is the UI-thread half. */
    public JSONObject response;

    public SubmitTask(PaymentActivity activity, JSONObject request, String token, JsonCallback onSuccess) {
        this.activity = activity;
        this.request = request;
        this.token = token;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void run() {
        PaymentActivity activity = this.activity;
        if (response == null) {
            try {
                // The endpoint and token follow the mode, as in the background status poll.
                String endpoint = activity.dealerMode
                        ? "https://www.portal.example/mobile-electronic.php"
                        : "https://card.portal.example/mobile/electronic.php";
                response = ApiUtils.requestJson(endpoint, request, token);
            } catch (Exception e) {
                activity.runOnUiThread(new app.form.ActionRunnable(activity, request, e, 18));
                return;
            }
            activity.runOnUiThread(this);
            return;
        }
        if (activity.isDestroyed() || activity.isFinishing()) return;
        activity.busy = false;
        activity.screen.progressBar.setVisibility(View.GONE);
        try {
            onSuccess.handleJson(response);
        } catch (Exception e) {
            // A reply without the expected keys is reported like any other failure.
            new app.form.ActionRunnable(activity, request, e, 18).run();
        }
    }
}
