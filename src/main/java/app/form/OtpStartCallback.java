/*
 * Fills the payment-method step from the "methods" reply, below a step indicator at step 0 and a
 * section header. Each method becomes one tappable row, and its tap task carries the chosen pack,
 * the amount and that method into ActionTask kind 9. A reply without a "methods" array throws
 * JSONException before anything is added.
 */
package app.form;

import android.widget.LinearLayout;

import app.runtime.ActionTask;
import app.ui.JsonCallback;
import app.ui.ThemeLayoutHelper;

import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "methods" reply: lists the payment methods for the chosen pack or amount. A tap on one opens
 * its review sheet (ActionTask kind 9).
 */
public final class OtpStartCallback implements JsonCallback {
    public final PaymentActivity activity;
    public final JSONObject pack;
    public final String amount;

    public OtpStartCallback(PaymentActivity activity, JSONObject pack, String amount) {
        this.activity = activity;
        this.pack = pack;
        this.amount = amount;
    }

    @Override
    public void handleJson(JSONObject json) throws JSONException {
        PaymentActivity activity = this.activity;
        JSONArray methods = json.getJSONArray("methods");
        activity.setScreenTitle("طريقة الدفع");
        LinearLayout content = (LinearLayout) activity.screen.content;
        content.addView(activity.buildStepIndicator(0), activity.ui.createTopMarginParams(6));
        activity.ui.addSectionHeader(content, "اختر طريقة الدفع");
        // An empty list shows only the empty state, since the loop below then adds no rows.
        if (methods.length() == 0) activity.ui.addEmptyState(content, R.drawable.ic_wallet, "لا توجد طرق دفع متاحة حاليًا.", null);
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            // Null entries are skipped, so the row count can be lower than the array length.
            if (method == null) continue;
            // The value is the total to pay with this method, its fee included.
            String fee = method.optInt("percent") > 0 ? "يشمل عمولة " + method.optInt("percent") + "%" : null;
            // With percent 2 the subtitle reads "يشمل عمولة 2%". With a percent of 0 or a missing
            // one it is null and no subtitle is shown.
            activity.ui.addRowItem(content, R.drawable.ic_wallet, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, method.optString("label"), fee,
                    ThemeLayoutHelper.formatCurrency(method.optString("pay")), ThemeLayoutHelper.textPrimaryColor, new ActionTask(activity, pack, amount, method, 9));
        }
        // Runs once after every row is added, so all rows animate together.
        activity.ui.animateChildrenIn(content);
    }
}
