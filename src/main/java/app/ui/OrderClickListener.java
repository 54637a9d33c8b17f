package app.ui;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONObject;

/**
 * One tap on the payment screens. 0 verifies the saved create request, 1 opens a history row, 2
 * starts paying for a pack, 3 resumes an open checkout, and 4 and 5 send a confirmed create
 * request.
 */
public final class OrderClickListener implements Runnable {
    public final PaymentActivity activity;
    public final JSONObject order;
    public final int action;

    public OrderClickListener(PaymentActivity activity, JSONObject order, int action) {
        this.activity = activity;
        this.order = order;
        this.action = action;
    }

    @Override
    public void run() {
        PaymentActivity activity = this.activity;
        switch (action) {
            case 0 -> {
                if (activity.busy) return;
                // The saved request goes out again with its own requestKey, so the server answers
                // with the order it already made, or the same error, and never makes a second one.
                // Verifying is what drops the saved copy; the answer then shows as for any create.
                activity.pendingStore.clearPayment(activity.pendingId);
                activity.submitRequest(order, new PaymentCallback(activity, 5));
            }
            case 1 -> { activity.currentOrder = order; activity.checkStatus(); }
            case 2 -> { activity.proceedPayment(null, order); }
            case 3 -> { activity.currentOrder = order; activity.openCheckout(); }
            // 4 comes from the confirm dialog, 5 from the payer details form.
            default -> {
                if (activity.busy) return;
                // The request is saved before it is sent. Until it is verified, home offers to
                // verify it instead of starting another payment.
                try {
                    activity.pendingStore.savePayment(activity.pendingId, order);
                } catch (Exception e) {
                    activity.ui.showMessageDialog("تعذر حفظ مرجع الطلب، أعد المحاولة.");
                    return;
                }
                activity.submitRequest(order, new PaymentCallback(activity, 5));
            }
        }
    }
}
