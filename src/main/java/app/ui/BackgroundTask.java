/*
 * Runs one of three jobs, picked by mode in run(): 0 looks up a channel's stream token off the UI
 * thread, 1 validates a card replacement form, and any other mode validates a payment form. The
 * fields are untyped and cast per mode, so the seven-argument constructor must get objects in the
 * layout its mode expects. The six-argument constructor fixes mode 1. Each form check stops at the
 * first failing field with a message; on success it builds a JSON request and hands it to a
 * confirmation dialog. Mode 0 posts an ActionRunnable to the UI thread unless the session changed.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import app.form.InputField;

import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Object context;
    public final Object requestKey;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public final int mode;

    /**
     * Fixes mode 1, so run() goes to the card replacement check.
     */
    public BackgroundTask(DealerActivity activity, InputField oldCardInput, InputField newCardInput, InputField confirmCardInput, InputField noteInput, String requestKey) {
        this.mode = 1;
        this.context = activity;
        this.first = oldCardInput;
        this.second = newCardInput;
        this.third = confirmCardInput;
        this.fourth = noteInput;
        this.requestKey = requestKey;
    }

    public BackgroundTask(Object context, Object requestKey, Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.context = context;
        this.requestKey = requestKey;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    // Validates the card replacement form and asks for confirmation
    private void verifyCardCode() {
        String key = (String) this.requestKey;
        DealerActivity dealerActivity = (DealerActivity) context;
        dealerActivity.getClass();
        // All three codes pass through normalizeCode first, so the match check compares normalized
        // values, not raw input.
        String oldCard = DealerActivity.normalizeCode(((InputField) first).text());
        String newCard = DealerActivity.normalizeCode(((InputField) second).text());
        String confirmCard = DealerActivity.normalizeCode(((InputField) third).text());

        if (oldCard.isEmpty()) {
            dealerActivity.showMessage("أدخل رقم الكرت القديم.");
        } else if (newCard.isEmpty()) {
            dealerActivity.showMessage("أدخل رقم الكرت الجديد.");
        } else if (!newCard.equals(confirmCard)) {
            dealerActivity.showMessage("رقم الكرت الجديد وتأكيده غير متطابقين.");
        } else if (((InputField) fourth).text().trim().isEmpty()) {
            dealerActivity.showMessage("اكتب سبب الاستبدال.");
        } else {
            try {
                // JSONObject.put declares JSONException, which is why the catch below exists; the
                // note is trimmed again for the request.
                JSONObject request = new JSONObject().put("requestKey", key).put("oldCard", oldCard).put("newCard", newCard).put("confirmNewCard", confirmCard).put("note", ((InputField) fourth).text().trim());
                // DealerItemTask in mode 1 receives the finished request as the dialog's action.
                dealerActivity.ui.showAlertDialog(R.drawable.ic_check_circle,
                        "تأكيد الاستبدال",
                        "استبدال الكرت " + oldCard + " بالكرت " + newCard + "؟ الكرت القديم يتوقف والجديد يأخذ صلاحيته.", "استبدال", "رجوع",
                        new DealerItemTask(dealerActivity, request, 1));
            } catch (Exception e) {
                dealerActivity.showMessage("راجع البيانات.");
            }
        }
    }

    // Validates the payment form and asks for confirmation
    private void verifyPurchaseCode() {
        PaymentActivity paymentActivity = (PaymentActivity) this.context;
        boolean busy = paymentActivity.busy;
        // While the screen is busy the click is dropped silently, with no message.
        if (!busy) {
            JSONObject pack = (JSONObject) this.requestKey;
            try {
                // Without a pack, the amount comes from the first field with its digits converted
                // to Latin; with a pack, the pack's price string is used and the first field is
                // ignored. A missing price makes getString throw into the catch.
                String amount = pack == null ? PaymentActivity.toLatinDigits(((InputField) this.first).text().trim()) : pack.getString("price");
                // Accepts up to five integer digits and up to two decimals, within 1 to 10000
                // inclusive: 0.50 fails the lower bound, 10000.01 passes the pattern but fails the
                // upper bound, and 123.456 fails the pattern.
                if (!amount.matches("[0-9]{1,5}(\\.[0-9]{1,2})?") || new BigDecimal(amount).compareTo(BigDecimal.ONE) < 0 || new BigDecimal(amount).compareTo(new BigDecimal("10000")) > 0) {
                    paymentActivity.ui.showMessageDialog("أدخل مبلغًا بين 1 و10,000 د.ل.");
                    return;
                } else if (!((InputField) this.second).text().trim().isEmpty() && !((InputField) this.third).text().trim().isEmpty() && PaymentActivity.toLatinDigits(((InputField) this.fourth).text()).replaceAll("[+ ()-]", "").length() >= 9) {
                    // A new random requestKey with the UUID hyphens removed is made each time
                    // validation passes. The stored phone is trimmed but keeps its separators.
                    JSONObject request = PaymentActivity.newAction("create").put("requestKey", UUID.randomUUID().toString().replace("-", "")).put("firstName", ((InputField) this.second).text().trim()).put("lastName", ((InputField) this.third).text().trim()).put("phone", PaymentActivity.toLatinDigits(((InputField) this.fourth).text().trim()));
                    if (pack == null) {
                        request.put("amount", amount);
                    } else {
                        // Pack orders send the pack id and the price as expectedAmount instead of
                        // a free amount.
                        request.put("packId", pack.getInt("id")).put("expectedAmount", amount);
                    }
                    // OrderClickListener in mode 5 receives the request as the dialog's action.
                    paymentActivity.ui.showAlertDialog(R.drawable.ic_shield,
                            "مراجعة الدفع", (paymentActivity.dealerMode ? "شحن المحفظة" : pack.optString("name")) + "\nالمبلغ: " + amount + " د.ل\nسيتم إرسال الاسم والهاتف إلى EzonePay لتجهيز الدفع.", "متابعة", "رجوع",
                            new OrderClickListener(paymentActivity, request, 5));
                    return;
                } else {
                    paymentActivity.ui.showMessageDialog("أكمل الاسم ورقم الهاتف.");
                    return;
                }
            } catch (Exception e) {
                paymentActivity.ui.showMessageDialog("راجع بيانات النموذج.");
                return;
            }
        }
    }

    // Looks up the stream token of the chosen channel, then continues on the UI thread
    private void verifyOrderToken() {
        // The fields hold the session token captured when the task was created, the channel id,
        // the stream Uri, a shared result holder and a Dialog; the context is the
        // ChannelStartTask.
        String sessionToken = (String) this.requestKey;
        String channelId = (String) this.first;
        Uri uri = (Uri) this.second;
        AtomicReference reference = (AtomicReference) this.third;
        ChannelStartTask channelStartTask = (ChannelStartTask) this.context;
        Activity activity = channelStartTask.activity;

        try {
            // The stored token is read again, so a session change between scheduling and running
            // stops the lookup.
            String token = new EncryptedSessionStore(activity).getToken();
            // Stop if the session changed meanwhile
            if (!sessionToken.equals(token)) {
                // This exit skips the UI callback, so the Dialog in fourth is not handed on.
                return;
            }
            JSONArray channels = ApiUtils.requestJson("https://card.sahel.example/mobile/channels.php", null, token).getJSONArray("channels");
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.getJSONObject(index);
                // Both id and URL must match. If several channels match, the last token is kept;
                // with no match the reference keeps its earlier value.
                if (channelId.equals(channel.optString("id")) && uri.toString().equals(channel.optString("url"))) {
                    reference.set(channel.optString("streamToken"));
                }
            }
        } catch (Exception e) {
        }

        // Runs after a success, after no match, or after an exception, since errors are swallowed
        // above. ActionRunnable in mode 5 gets only the task and the Dialog; any token is passed
        // through the shared AtomicReference.
        activity.runOnUiThread(new ActionRunnable(channelStartTask, 5, (Dialog) this.fourth));
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.verifyOrderToken();
                return;
            case 1:
                this.verifyCardCode();
                return;
            // Any mode other than 0 and 1 takes the payment path.
            default:
                this.verifyPurchaseCode();
                return;
        }
    }
}
