/*
 * Validates one of two dealer money forms, then sends it or asks for confirmation; the constructor
 * used sets kind. Kind 0 builds a credit request from the amount, the chosen method, an expected
 * date and a note, and sends it at once. Kind 1 builds a transfer to another distributor and shows
 * a confirmation dialog instead of sending. The dialog's confirm action is a DealerItemTask that
 * carries the payload. Both kinds include the requestKey given by the caller, so every run of one
 * instance sends the same key.
 */
package app.ui;

import app.form.InputField;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferRequestTask implements Runnable {
    public final DealerActivity activity;
    public final InputField amountField;
    public final String requestKey;
    /**
     * Method labels for kind 0. For kind 1 these are the recipient names shown in the
     * confirmation, indexed by the same selection as the recipients array.
     */
    public final String[] methods;
    public final int[] selection;
    public final InputField secondaryField;
    /**
     * The note field for kind 0; the recipients JSON array for kind 1.
     */
    public final Object extra;
    public final int kind;

    public TransferRequestTask(
            DealerActivity activity,
            InputField amountField,
            String requestKey,
            String[] methods,
            int[] selection,
            InputField secondaryField,
            InputField extra) {
        this.kind = 0;
        this.activity = activity;
        this.amountField = amountField;
        this.requestKey = requestKey;
        this.methods = methods;
        this.selection = selection;
        this.secondaryField = secondaryField;
        this.extra = extra;
    }

    /**
     * Kind 1 constructor, with a different argument order from the kind 0 one; here secondaryField
     * holds the note.
     */
    public TransferRequestTask(
            DealerActivity activity,
            int[] selection,
            InputField amountField,
            String requestKey,
            JSONArray extra,
            InputField secondaryField,
            String[] methods) {
        this.kind = 1;
        this.activity = activity;
        this.selection = selection;
        this.amountField = amountField;
        this.requestKey = requestKey;
        this.extra = extra;
        this.secondaryField = secondaryField;
        this.methods = methods;
    }

    @Override
    public final void run() {
        InputField amountField = this.amountField;
        int[] selection = this.selection;
        DealerActivity activity = this.activity;
        String[] methods = this.methods;
        InputField secondaryField = this.secondaryField;
        Object extra = this.extra;
        String requestKey = this.requestKey;
        switch (kind) {
            case 0: {
                InputField note = (InputField) extra;
                // Only emptiness is checked here; the amount goes out as trimmed text and its
                // number format is not checked.
                if (amountField.text().trim().isEmpty()) {
                    activity.ui.showFieldError(amountField, "اكتب المبلغ");
                } else {
                    try {
                        activity.request(
                                "credit-request",
                                new JSONObject()
                                        .put("requestKey", requestKey)
                                        .put("amount", amountField.text().trim())
                                        .put("method", methods[selection[0]])
                                        .put("expectedDate", secondaryField.text().trim())
                                        .put("note", note.text().trim()),
                                new DealerResponseHandler(activity, 15));
                    } catch (Exception error) {
                        activity.showMessage("راجع البيانات.");
                    }
                }
                return;
            }

            default: {
                JSONArray recipients = (JSONArray) extra;
                // A negative index means no recipient is chosen yet. It is checked before the
                // amount, so this message wins when both are missing.
                if (selection[0] < 0) {
                    activity.showMessage("اختر الموزع المستلم.");
                } else if (amountField.text().trim().isEmpty()) {
                    activity.ui.showFieldError(amountField, "اكتب المبلغ");
                } else {
                    try {
                        JSONObject payload =
                                new JSONObject()
                                        .put("requestKey", requestKey)
                                        .put("toId", recipients.getJSONObject(selection[0]).getLong("id"))
                                        .put("amount", amountField.text().trim())
                                        .put("note", secondaryField.text().trim());
                        // The payload is built before the dialog, so a JSON error shows a message
                        // instead of a dialog. Nothing is sent until the confirm button runs the
                        // DealerItemTask. For amount 50 and recipient X, the message asks whether
                        // to transfer 50 dinars to X, deducted from the balance at once.
                        activity.ui.showAlertDialog(
                                R.drawable.ic_check_circle,
                                "تأكيد التحويل",
                                "تحويل "
                                        + amountField.text().trim()
                                        + " د.ل إلى "
                                        + methods[selection[0]]
                                        + "؟ يُخصم من رصيدك فوراً.",
                                "تحويل",
                                "رجوع",
                                new DealerItemTask(activity, payload, 5));
                    } catch (Exception error) {
                        activity.showMessage("راجع البيانات.");
                    }
                }
                return;
            }
        }
    }
}
