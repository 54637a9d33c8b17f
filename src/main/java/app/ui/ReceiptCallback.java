/*
 * Handles a successful wallet response. It clears the stored payment for transactionId, replaces
 * the account data, switches to the wallet section, and then launches ReceiptActivity with a
 * receipt built from the profile and the original request. The receipt counts as a renewal when
 * the action is buy or the expiry differs from the today string passed in; otherwise it is a
 * balance receipt. Without a profile, only the response message is shown through showError.
 */
package app.ui;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.ReceiptActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceiptCallback implements app.ui.ResponseCallback {
    public final MainActivity activity;
    public final long transactionId;
    public final JSONObject request;
    public final String today;
    public final String amount;

    public ReceiptCallback(
            MainActivity activity,
            long transactionId,
            JSONObject request,
            String today,
            String amount) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.request = request;
        this.today = today;
        this.amount = amount;
    }

    @Override
    public final void onResponse(JSONObject response) throws org.json.JSONException {
        MainActivity a = activity;
        // clearPayment runs before data is parsed, so it takes effect even when data is missing
        // and the JSONException escapes.
        a.session.clearPayment(transactionId);
        a.accountData = response.getJSONObject("data");
        a.section = "wallet";
        a.renderSection();
        String msg = response.optString("message", "تمت العملية.");
        org.json.JSONObject profile = a.accountData.optJSONObject("profile");
        if (profile == null) {
            a.showError(msg);
            return;
        }
        JSONObject payload = request;
        String act = payload.optString("action");
        String expiry = profile.optString("expiresOn");
        // today must use the same format as expiresOn for this comparison. Any difference counts
        // as a renewal, while an empty expiry never does unless the action is buy.
        boolean renewal = "buy".equals(act)
                || (!expiry.isEmpty() && !expiry.equals(today));
        app.ui.ReceiptData receiptData = new app.ui.ReceiptData();
        receiptData.renewal = renewal;
        receiptData.card = profile.optString("cardNo");
        receiptData.name = profile.optString("name");
        java.text.SimpleDateFormat formatter =
            new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.US);
        // The receipt date comes from the device clock in dd-MM-yyyy, independent of the today
        // field.
        receiptData.date = formatter.format(new java.util.Date());
        receiptData.note = msg;
        if (renewal) {
            receiptData.expiry = ThemeLayoutHelper.formatDate(expiry);
            JSONObject payloadData = payload.optJSONObject("payload");
            String expectedPrice =
                payloadData != null ? payloadData.optString("expectedPrice", "") : "";
            if (!expectedPrice.isEmpty()) {
                receiptData.amount =
                    ThemeLayoutHelper.formatCurrency(expectedPrice);
            }
        } else {
            double paid = Double.NaN;
            double newBalance = Double.NaN;
            try {
                // Commas are stripped before parsing. For example, an amount of 1,000 with a
                // balance of 1500 gives paid 1000, newBalance 1500 and a receipt amount of 500.00.
                // An unparseable value stays NaN and leaves the amount unset.
                paid = Double.parseDouble(amount.replace(",", "").trim());
            } catch (Exception ignored) {}
            String newBalanceValue = a.accountData.optString("balance");
            try {
                newBalance =
                    Double.parseDouble(newBalanceValue.replace(",", "").trim());
            } catch (Exception ignored) {}
            if (!Double.isNaN(paid)
                    && !Double.isNaN(newBalance)
                    && newBalance > paid) {
                receiptData.amount = ThemeLayoutHelper.formatCurrency(
                    String.format(java.util.Locale.US, "%.2f", newBalance - paid));
            }
            if (!a.accountData.isNull("balance")) {
                receiptData.balanceAfter = ThemeLayoutHelper.formatCurrency(
                    a.accountData.optString("balance"));
            }
        }
        // The reference comes from the first history entry for buys and balance receipts, but not
        // for renewals whose action is not buy.
        if ("buy".equals(act) || !renewal) {
            JSONArray history = a.accountData.optJSONArray("history");
            if (history != null && history.length() > 0 && history.optJSONObject(0) != null) {
                receiptData.reference = history.optJSONObject(0).optString("reference");
            }
        }
        ReceiptActivity.launch(a, receiptData);
    }
}
