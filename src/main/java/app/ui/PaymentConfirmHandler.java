package app.ui;

import java.util.UUID;

import app.form.InputField;

import ly.lsat.subscriber.PaymentActivity;

import org.json.JSONObject;

/**
 * "Send confirmation code" on the review sheet of one payment method: checks the payer number and
 * birth year, remembers the number for this method, then starts the OTP payment.
 */
public final class PaymentConfirmHandler implements Runnable {
    public final PaymentActivity activity;
    public final InputField primary;
    public final boolean mobileWallet;
    public final InputField birthYear;
    public final JSONObject pack;
    public final String amount;
    public final JSONObject method;

    public PaymentConfirmHandler(PaymentActivity activity, InputField primary, boolean mobileWallet, InputField birthYear, JSONObject pack, String amount, JSONObject method) {
        this.activity = activity;
        this.primary = primary;
        this.mobileWallet = mobileWallet;
        this.birthYear = birthYear;
        this.pack = pack;
        this.amount = amount;
        this.method = method;
    }

    @Override
    public final void run() {
        PaymentActivity activity = this.activity;
        if (activity.busy) return;
        // Wallet numbers are normalised to 09xxxxxxxx; other methods keep their digits as typed.
        String number = mobileWallet ? PaymentActivity.normalizePhone(primary.text()) : PaymentActivity.toLatinDigits(primary.text().trim());
        if (number.isEmpty()) {
            activity.ui.showFieldError(primary, mobileWallet ? "اكتب رقم هاتف صحيح." : "اكتب " + method.optString("hint") + ".");
            return;
        }
        String year = birthYear == null ? null : PaymentActivity.toLatinDigits(birthYear.text().trim());
        if (year != null && !year.matches("(19|20)[0-9]{2}")) {
            activity.ui.showFieldError(birthYear, "اكتب سنة الميلاد.");
            return;
        }
        // The number is kept per account and method, so the next review sheet is prefilled. A
        // storage failure only loses that convenience.
        try {
            EncryptedSessionStore numbers = new EncryptedSessionStore(activity, "pay_numbers", "lebda.pay.numbers.v1");
            String key = ApiClient.accountKey(activity.pendingId, activity.dealerMode);
            JSONObject saved = numbers.getJson(key);
            numbers.saveJson(key, (saved == null ? new JSONObject() : saved).put(method.optString("key"), number));
        } catch (Exception ignored) {}
        try {
            // A fresh key on every tap; busy already stops a second tap while one is running.
            JSONObject request = PaymentActivity.newAction("otp-start").put("requestKey", UUID.randomUUID().toString().replace("-", ""))
                    .put("method", method.getString("key")).put("number", number);
            if (year != null) request.put("birthYear", Integer.parseInt(year));
            PaymentActivity.putPackOrAmount(request, pack, amount);
            activity.submitRequest(request, new PaymentCallback(activity, 4));
        } catch (Exception e) {
            activity.ui.showMessageDialog("راجع بيانات الدفع.");
        }
    }
}
