package app.saved;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.ReceiptData;
import app.ui.RequestSender;
import app.ui.ThemeLayoutHelper;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.ReceiptActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply to a renew or activate sent from a saved record. The record is dropped, the receipt is
 * built from what the record kept, and the dealer account is reloaded under it.
 */
public final class SavedActionCallback implements RequestSender {
    public final DealerActivity activity;
    public final long userId;
    public final JSONObject saved;
    public final String action;

    public SavedActionCallback(DealerActivity activity, long userId, JSONObject saved, String action) {
        this.activity = activity;
        this.userId = userId;
        this.saved = saved;
        this.action = action;
    }

    @Override
    public final void submit(JSONObject response) throws JSONException {
        DealerActivity dealer = activity;
        // Cleared first, so a receipt that cannot be built does not leave the home screen blocked
        // by an operation that already went through.
        dealer.session.clearPayment(userId);
        JSONObject receipt = saved.getJSONObject("receipt");
        ReceiptData data = new ReceiptData();
        data.activation = "activate".equals(action);
        // Both actions extend the subscription, so the receipt shows the new expiry.
        data.renewal = true;
        data.card = saved.optString("card");
        data.name = receipt.optString("name");
        data.distributor = receipt.optString("dealer");
        data.amount = ThemeLayoutHelper.formatCurrency(receipt.optString("sale"));
        data.date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        data.expiry = ThemeLayoutHelper.formatDate(receipt.optString("newExpiry"));
        ReceiptActivity.launch(dealer, data);
        // Bootstrap brings the new balance and then shows home.
        dealer.loadBootstrap();
    }
}
