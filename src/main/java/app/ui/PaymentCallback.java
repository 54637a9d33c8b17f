/*
 * Applies a JSON response from the payment flow to PaymentActivity, where step decides what the
 * response holds and which screen follows. Most steps replace currentOrder with the response's
 * order object and then show details, a completion message, the OTP dialog or checkout. Step 3 and
 * unknown steps instead reload bootstrap data and return to the subscriber home. isBusy exposes
 * the activity's busy flag.
 */
package app.ui;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentCallback implements JsonCallback, BusyCheck {
    public final int step;
    public final PaymentActivity activity;

    public PaymentCallback(PaymentActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void handleJson(JSONObject json) throws JSONException {
        switch (step) {
            case 0:
                PaymentActivity activity = this.activity;
                activity.getClass();
                // getJSONObject throws JSONException when order is missing, so currentOrder keeps
                // its old value and the screen does not change.
                activity.currentOrder = json.getJSONObject("order");
                this.activity.showOrderDetails();
                return;
            case 1:
                PaymentActivity activity2 = this.activity;
                activity2.getClass();
                activity2.currentOrder = json.getJSONObject("order");
                this.activity.showOrderDetails();
                return;
            case 2:
                PaymentActivity activity3 = this.activity;
                activity3.getClass();
                activity3.currentOrder = json.getJSONObject("order");
                this.activity.showOrderDetails();
                // The completion dialog appears only after the details are rendered, and its
                // wording depends on dealerMode.
                if ("completed".equals(
                        this.activity.currentOrder.optString("fulfilmentState"))) {
                    this.activity.ui.showMessageDialog(
                            this.activity.dealerMode
                                    ? "تم الدفع وشحن محفظتك."
                                    : "تم الدفع وتجديد اشتراكك."); }
                return;
            case 3:
            // Cases 4 to 6 come after default but are still reached, because a switch jumps to the
            // matching label regardless of position. Default only catches steps outside 0 to 6.
            default:
                PaymentActivity activity4 = this.activity;
                activity4.getClass();
                activity4.bootstrapData = json.getJSONObject("data");
                // pendingId comes from data.profile.id. A missing profile or id throws
                // JSONException after bootstrapData has already been replaced.
                activity4.pendingId = activity4.bootstrapData
                    .getJSONObject("profile")
                    .getLong("id");
                activity4.currentOrder = null;
                activity4.showSubscriberHome();
                return;
            case 4:
                PaymentActivity activity5 = this.activity;
                activity5.getClass();
                activity5.currentOrder = json.getJSONObject("order");
                // When the order still waits for a direct OTP, the OTP dialog opens in place of
                // the details.
                if (PaymentActivity.isDirectOtpPending(
                        this.activity.currentOrder)) {
                    this.activity.showOtpDialog();
                } else {
                    this.activity.showOrderDetails(); }
                return;
            case 5:
                PaymentActivity activity6 = this.activity;
                activity6.getClass();
                activity6.currentOrder = json.getJSONObject("order");
                if (PaymentActivity.isCheckoutValid(
                        this.activity.currentOrder)) {
                    this.activity.openCheckout();
                } else {
                    this.activity.showOrderDetails(); }
                return;
            case 6:
                PaymentActivity activity7 = this.activity;
                activity7.getClass();
                activity7.currentOrder = json.getJSONObject("order");
                this.activity.showOrderDetails();
                return;
        }
    }

    @Override
    public boolean isBusy() {
        PaymentActivity activity = this.activity;
        return activity.busy;
    }
}
