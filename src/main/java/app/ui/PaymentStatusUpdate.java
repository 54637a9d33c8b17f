package app.ui;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONObject;

/**
 * Posted by the background status poll when an order has settled. It replaces the checkout page
 * with the order details, but only if that same order's checkout is still on screen.
 */
public final class PaymentStatusUpdate implements Runnable {
    public final PaymentActivity activity;
    public final String orderId;
    public final JSONObject order;

    public PaymentStatusUpdate(PaymentActivity activity, String orderId, JSONObject order) {
        this.activity = activity;
        this.orderId = orderId;
        this.order = order;
    }

    @Override
    public final void run() {
        PaymentActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.webView == null || activity.currentOrder == null || !orderId.equals(activity.currentOrder.optString("id"))) return;
        activity.currentOrder = order;
        activity.releaseWebView();
        activity.showOrderDetails();
    }
}
