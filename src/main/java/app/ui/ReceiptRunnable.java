/*
 * Builds a receipt from the signed-in profile and one payment record, then opens the receipt
 * screen with it. outgoing marks the payment as not a renewal. The expiry date is filled in only
 * for a renewal whose caller set hasExpiry, and only when a profile exists.
 */
package app.ui;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.ReceiptActivity;

import org.json.JSONObject;

public final class ReceiptRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject payment;
    public final boolean outgoing;
    public final boolean hasExpiry;

    public ReceiptRunnable(MainActivity mainActivity, JSONObject payment, boolean outgoing, boolean hasExpiry) {
        this.activity = mainActivity;
        this.payment = payment;
        this.outgoing = outgoing;
        this.hasExpiry = hasExpiry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // accountData must be non-null here. A missing profile leaves card and name null instead
        // of failing.
        JSONObject profile = mainActivity.accountData.optJSONObject("profile");
        ReceiptData receiptData = new ReceiptData();
        receiptData.renewal = !this.outgoing;
        receiptData.card = profile == null ? null : profile.optString("cardNo");
        receiptData.name = profile == null ? null : profile.optString("name");
        JSONObject payment = this.payment;
        // A missing amount or createdAt reaches the formatters as an empty string.
        receiptData.amount = ThemeLayoutHelper.formatCurrency(payment.optString("amount"));
        receiptData.date = ThemeLayoutHelper.formatDate(payment.optString("createdAt"));
        receiptData.reference = payment.optString("reference");
        if (!this.outgoing && this.hasExpiry && profile != null) {
            receiptData.expiry = ThemeLayoutHelper.formatDate(profile.optString("expiresOn"));
        }
        ReceiptActivity.launch(mainActivity, receiptData);
    }
}
