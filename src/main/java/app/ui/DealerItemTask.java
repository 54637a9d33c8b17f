/*
 * Runs one action on a single JSON item, chosen by an integer code. The request codes send the
 * item itself as the body and pick a DealerResponseHandler code. The other codes open screens,
 * build a refund form, or confirm a technician delete before calling back into this class with
 * code 8.
 */
package app.ui;

import android.text.InputType;
import android.widget.LinearLayout;

import app.form.InputField;
import app.runtime.ActionTask;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.R;

import org.json.JSONObject;

public final class DealerItemTask implements Runnable {
    public final int action;
    public final DealerActivity activity;
    public final JSONObject data;

    public DealerItemTask(DealerActivity activity, JSONObject data, int action) {
        this.action = action;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void run() {
        DealerActivity activity = this.activity;
        JSONObject data = this.data;
        switch (action) {
            case 0: {
                activity.verifySavedOperation(data);
                return;
            }
            case 1: {
                activity.getClass();
                activity.request("replace-card", data, new DealerResponseHandler(activity, 12));
                return;
            }
            case 2: {
                DealerActivity dealer = this.activity;
                dealer.currentScreen = "ops";
                JSONObject item = this.data;
                // Going back runs DealerActionTask code 14, which is the refund-list request.
                dealer.showPage("إرجاع التجديد", item.optString("card") + " · " + item.optString("party"), true, new DealerActionTask(dealer, 14));
                LinearLayout box = dealer.ui.addCard(dealer.content, 8);
                box.addView(dealer.ui.createTextView("سيُرجع " + ThemeLayoutHelper.formatCurrency(item.optString("dealerCost")) + " إلى رصيدك، وتُلغى المدة التي أضافها هذا التجديد.", 14.0F, ThemeLayoutHelper.textColor, false));
                InputField reason = dealer.ui.addInputField(box, "سبب الإرجاع", "مثال: دفع الزبون بالخطأ", InputType.TYPE_CLASS_TEXT, 0, true);
                // The request id is fixed when the form is built and passed to ActionTask code 5
                // together with the reason field and the item.
                String requestId = DealerActivity.newRequestId();
                dealer.ui.addOutlinedButton(dealer.content, "إرجاع التجديد", new ActionTask(dealer, reason, requestId, item, 5));
                dealer.ui.animateChildrenIn(dealer.content);
                return;
            }
            case 3: {
                activity.showSubscriber(data);
                return;
            }
            case 4: {
                activity.showTechForm(data);
                return;
            }
            case 5: {
                activity.getClass();
                activity.request("transfer", data, new DealerResponseHandler(activity, 16));
                return;
            }
            case 6:
                // The confirm button re-runs this task with code 8, which falls through to the
                // default delete branch.
                activity.ui.showAlertDialog(R.drawable.v2_close, "حذف الفني",
                        "هل تريد حذف " + data.optString("name") + " من فنييك نهائيًا؟",
                        "حذف", "رجوع", new DealerItemTask(activity, data, 8));
                return;
            case 7: {
                activity.getClass();
                activity.request("refund", data, new DealerResponseHandler(activity, 19));
                return;
            }
            // Code 8 and any other unmatched code end here.
            default: {
                activity.getClass();
                try {
                    // Only the item's integer id is sent. If id is missing or not convertible to
                    // int, getInt throws, no request is sent and an error message is shown.
                    JSONObject payload = new JSONObject().put("id", data.getInt("id"));
                    activity.request("tech-delete", payload, new DealerResponseHandler(activity, 20));
                } catch (Exception err) {
                    activity.showMessage("تعذر حذف الفني.");
                }
                return;
            }
        }
    }
}
