/*
 * Runs one of several PaymentActivity steps chosen by an integer code, so each step can be posted
 * or passed around as a Runnable. Codes cover status checks, polling the current order, building
 * the top-up form, back handling, OTP, checkout, launching a receipt and a status request. Any
 * unlisted code reloads bootstrap data.
 */
package app.ui;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;
import ly.lsat.subscriber.ReceiptActivity;

import org.json.JSONObject;

import app.form.ActionRunnable;
import app.form.InputField;

public final class PaymentActionTask implements Runnable {
    public final int action;
    public final PaymentActivity activity;

    public PaymentActionTask(PaymentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        PaymentActivity activity = this.activity;
        switch (action) {
            case 0 -> { activity.checkStatus(); }
            case 1 -> {
                // Stops without rescheduling once the page, the order or the activity is gone.
                // This is the only path that ends the repeat below.
                if (activity.webView == null || activity.currentOrder == null || activity.isFinishing()) return;
                String sessionToken = activity.session.getToken();
                String orderId = activity.currentOrder.optString("id");
                // Skips the network call while a request is in flight or without a session token,
                // but still reschedules.
                if (!activity.busy && sessionToken != null) {
                    ActionRunnable task = new ActionRunnable(activity, orderId, sessionToken, 19);
                    activity.executor.execute(task);
                }
                // activity.timeoutTask is queued 5 s later on every path that gets this far.
                activity.mainHandler.postDelayed(activity.timeoutTask, 5000L);
            }
            case 2 -> {
                // The form is not rebuilt while a request is running.
                if (activity.busy) return;
                activity.setScreenTitle("شحن الرصيد");
                LinearLayout content = (LinearLayout) activity.screen.content;

                content.addView(activity.buildStepIndicator(0), activity.ui.createTopMarginParams(6));

                LinearLayout card = activity.ui.addCard(content, 14);
                card.addView(activity.ui.createTextView("مبلغ الشحن", 17, ThemeLayoutHelper.textColor, true));
                card.addView(activity.ui.createTextView("من 1 إلى 10,000 د.ل يُضاف إلى محفظتك بعد تأكيد الدفع.", 12.5f, ThemeLayoutHelper.mutedTextColor, false));
                InputField amountField = activity.ui.addInputField(card, "المبلغ بالدينار", "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, R.drawable.ic_wallet_coins, true);
                ((EditText) amountField.editText).setTextSize(22);

                // This uses the ActionRunnable in app.ui (code 16), not the imported app.form one.
                // It receives the amount field so the amount can be read when the button is
                // pressed.
                activity.ui.addPrimaryButton(content, "اختيار طريقة الدفع", R.drawable.ic_card, new app.ui.ActionRunnable(activity, 16, amountField));
                activity.ui.animateChildrenIn(content);
            }
            case 3 -> {
                // While busy, the user is only told to wait. Otherwise an open payment page
                // triggers a status check, and with no page the screen closes.
                if (activity.busy) activity.ui.showMessageDialog("جارٍ التحقق من الطلب؛ انتظر قليلًا.");
                else if (activity.webView != null) activity.checkStatus();
                else activity.finish();
            }
            case 4 -> { activity.showOtpDialog(); }
            case 5 -> { activity.openCheckout(); }
            case 6 -> {
                JSONObject profile = activity.bootstrapData == null ? null : activity.bootstrapData.optJSONObject("profile");
                // currentOrder must be non-null here, because it is dereferenced before any check.
                JSONObject sub = activity.currentOrder.optJSONObject("receipt");
                ReceiptData data = new ReceiptData();
                // Dealer mode produces a distributor receipt; otherwise the receipt is a renewal.
                data.renewal = !activity.dealerMode;
                data.name = profile == null ? null : profile.optString("name");
                data.card = profile == null ? null : profile.optString("cardNo", null);
                data.distributor = activity.dealerMode && profile != null ? profile.optString("name") : null;
                data.amount = ThemeLayoutHelper.formatCurrency(activity.currentOrder.optString("amount"));
                // Uses paidAt, falls back to createdAt, and leaves the date null when both are
                // missing.
                String paidAt = activity.currentOrder.optString("paidAt", activity.currentOrder.optString("createdAt", ""));
                data.date = !paidAt.isEmpty() ? ThemeLayoutHelper.formatDate(paidAt) : null;
                data.reference = activity.currentOrder.optString("id");
                data.note = activity.currentOrder.optString("methodName").isEmpty() ? "الدفع الإلكتروني — EzonePay" : "الدفع الإلكتروني — " + activity.currentOrder.optString("methodName");
                // Expiry and balance appear only when the order carries a receipt object with
                // those keys.
                if (sub != null) {
                    if (sub.has("newExpiry")) data.expiry = ThemeLayoutHelper.formatDate(sub.optString("newExpiry"));
                    if (sub.has("balanceAfter")) data.balanceAfter = ThemeLayoutHelper.formatCurrency(sub.optString("balanceAfter"));
                }
                ReceiptActivity.launch(activity, data);
            }
            case 7 -> {
                try {
                    // getString throws when the order has no id. The exception is swallowed, so no
                    // request is sent. PaymentCallback mode 1 handles the reply.
                    activity.submitRequest(PaymentActivity.newAction("status").put("orderId", activity.currentOrder.getString("id")), new PaymentCallback(activity, 1));
                } catch (Exception ignored) {}
            }
            // Any code not listed above, including negative ones, reloads bootstrap data.
            default -> { activity.loadBootstrap(); }
        }
    }
}
