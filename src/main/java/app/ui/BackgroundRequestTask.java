/*
 * Sends one JSON POST through ApiClient.postJson with the given endpoint, payload and token, then
 * reports the outcome on the activity's UI thread.
 */
package app.ui;

import app.form.ActionRunnable;
import ly.lsat.subscriber.DealerActivity;

import org.json.JSONObject;

public final class BackgroundRequestTask implements Runnable {
    public final DealerActivity activity;
    public final RequestSender callback;
    public final String endpoint;
    public final JSONObject payload;
    public final long startTime;
    public final String token;

    public BackgroundRequestTask(DealerActivity activity, String endpoint, JSONObject payload, String token, RequestSender callback, long startTime) {
        this.activity = activity;
        this.endpoint = endpoint;
        this.payload = payload;
        this.token = token;
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        String endpoint = this.endpoint;
        JSONObject payload = this.payload;
        String token = this.token;
        RequestSender callback = this.callback;
        long startTime = this.startTime;
        DealerActivity activity = this.activity;
        try {
            JSONObject response = ApiClient.postJson(endpoint, payload, token);
            // On success, activity, callback and response go to ActionRunnable with code 11.
            activity.runOnUiThread(new ActionRunnable(activity, callback, response, 11));
        } catch (Exception err) {
            // Any exception from the request lands here. startTime is used only on this path,
            // where it is passed with the endpoint to ErrorHandler.
            activity.runOnUiThread(new ErrorHandler(activity, err, endpoint, startTime));
        }
    }
}
