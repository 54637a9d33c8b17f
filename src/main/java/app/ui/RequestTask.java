/*
 * Runs one API call on whatever thread runs it and hands the outcome back to the activity on the
 * UI thread. On success it posts an ActivityTask in mode 1 with the callback and the response. On
 * any exception it posts mode 2 with the request type and the exception, without the callback.
 */
package app.ui;

import app.async.ActivityTask;

import ly.lsat.subscriber.MainActivity;

import org.json.JSONObject;

public final class RequestTask implements Runnable {
    public final MainActivity activity;
    public final String type;
    public final JSONObject params;
    public final String token;
    public final int requestCode;
    public final ResponseCallback callback;

    public RequestTask(MainActivity mainActivity, String type, JSONObject params, String token, int requestCode, ResponseCallback callback) {
        this.activity = mainActivity;
        this.type = type;
        this.params = params;
        this.token = token;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String type = this.type;
        JSONObject params = this.params;
        String token = this.token;
        int requestCode = this.requestCode;
        ResponseCallback callback = this.callback;
        MainActivity mainActivity = this.activity;
        // Catching Exception covers network, JSON and API failures alike, so no checked or runtime
        // exception escapes run.
        try {
            JSONObject response = ApiUtils.callApi(type, params, token);
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, requestCode, callback, response, 1));
        } catch (Exception e) {
            mainActivity.runOnUiThread(new ActivityTask(mainActivity, requestCode, type, e, 2));
        }
    }
}
