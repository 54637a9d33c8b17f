/*
 * Wraps one activity action on a JSON payload as a Runnable, so it can be handed to dialogs and
 * click handlers, with actionType selecting the action. Types 3 and 5 work as a pair. Type 3 asks
 * for confirmation, and its confirm button runs a new instance with type 5, which sends the visit
 * cancel request.
 */
package app.ui;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.R;

import org.json.JSONObject;

public final class MainActionRunnable implements Runnable {
    public final int actionType;
    public final MainActivity activity;
    public final JSONObject payload;

    public MainActionRunnable(MainActivity mainActivity, JSONObject payload, int actionType) {
        this.actionType = actionType;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        JSONObject payload = this.payload;
        switch (this.actionType) {
            case 0: {
                mainActivity.handleAction(payload);
                return;
            }
            case 1: {
                try {
                    // getInt and getString throw when id or price is missing or has the wrong
                    // type. Control then lands in the catch, which shows an error and sends no
                    // purchase.
                    mainActivity.submitWalletAction("buy", new JSONObject().put("packId", payload.getInt("id")).put("expectedPrice", payload.getString("price")));
                    return;
                } catch (Exception e) {
                    mainActivity.showError("تعذر تجهيز عملية الشراء.");
                    return;
                }
            }
            case 2: {
                try {
                    mainActivity.requestAction("notification-read", new JSONObject().put("id", payload.getLong("id")), new MainActivityResponseHandler(mainActivity, 8));
                    return;
                } catch (Exception e) {
                    mainActivity.showError("تعذر تحديث الإشعار.");
                    return;
                }
            }
            case 3:
                mainActivity.ui.showAlertDialog(R.drawable.v2_close, "إلغاء طلب الزيارة", "هل تريد إلغاء هذا الطلب؟", "إلغاء الطلب", "رجوع", new MainActionRunnable(mainActivity, payload, 5));
                return;
            case 4: {
                // lastPayload is assigned before renderSection, so it is already set when the
                // visit-form section is drawn.
                mainActivity.lastPayload = payload;
                mainActivity.section = "visit-form";
                mainActivity.renderSection();
                return;
            }
            // Reached by type 5 and by any unlisted value. A missing id is caught and reported as
            // an error.
            default: {
                try {
                    mainActivity.requestAction("visit-cancel", new JSONObject().put("id", payload.getLong("id")), new MainActivityResponseHandler(mainActivity, 9));
                    return;
                } catch (Exception e) {
                    mainActivity.showError("تعذر إلغاء الطلب.");
                    return;
                }
            }
        }
    }
}
