package app.form;

import app.ui.JsonCallback;
import app.ui.PaymentCallback;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bootstrap reply after a start request was refused as stale (409): home is rebuilt from the
 * fresh data as PaymentCallback does, then the server's message is shown over it.
 */
public final class PaymentRetryAction implements JsonCallback {
    public final PaymentActivity activity;
    public final int kind;
    public final String message;

    public PaymentRetryAction(PaymentActivity activity, int kind, String message) {
        this.activity = activity;
        this.kind = kind;
        this.message = message;
    }

    @Override
    public void handleJson(JSONObject json) throws JSONException {
        new PaymentCallback(activity, 3).handleJson(json);
        activity.ui.showMessageDialog(message);
    }
}
