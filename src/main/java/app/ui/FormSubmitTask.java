/*
 * Validates one of two submission forms and, when every check passes, sends a JSON request through
 * the owning activity; the constructor used fixes kind and so picks the form. The dealer path
 * checks the name, then the card and its confirmation, then the phone, then the tower and pack
 * picks. It stops at the first failure with a message. If all pass, it returns home when the
 * session already holds a payment for the dealer id, or asks for an activation quote otherwise.
 * The main-activity path checks address and phone, builds a visit request, and keeps the same
 * request key while the payload is unchanged.
 */
package app.ui;

import android.app.Activity;

import java.util.UUID;

import app.form.InputField;
import selection.SelectionState;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormSubmitTask implements Runnable {
    public final Activity context;
    public final InputField nameField;
    public final InputField cardField;
    public final InputField confirmField;
    /**
     * These four Object fields change type with kind. For kind 0 they hold the phone field, the
     * int pair of tower and pack indexes, the tower JSON array and the pack JSON array. For kind 1
     * they hold the kind labels, their SelectionState, the time labels and their SelectionState.
     */
    public final Object secondaryValues;
    public final Object selectionIndexes;
    public final Object optionValues;
    public final Object optionIndexes;
    public final int kind;

    public FormSubmitTask(DealerActivity context, InputField nameField, InputField cardField,
            InputField confirmField, InputField secondaryValues, int[] selectionIndexes,
            JSONArray optionValues, JSONArray optionIndexes) {
        this.kind = 0;
        this.context = context;
        this.nameField = nameField;
        this.cardField = cardField;
        this.confirmField = confirmField;
        this.secondaryValues = secondaryValues;
        this.selectionIndexes = selectionIndexes;
        this.optionValues = optionValues;
        this.optionIndexes = optionIndexes;
    }

    /**
     * Kind 1 constructor; its argument order differs from the kind 0 one. confirmField comes last
     * and is read as the free-text message.
     */
    public FormSubmitTask(MainActivity context, InputField nameField, InputField cardField,
            String[] secondaryValues, SelectionState selectionIndexes, String[] optionValues,
            SelectionState optionIndexes, InputField confirmField) {
        this.kind = 1;
        this.context = context;
        this.nameField = nameField;
        this.cardField = cardField;
        this.secondaryValues = secondaryValues;
        this.selectionIndexes = selectionIndexes;
        this.optionValues = optionValues;
        this.optionIndexes = optionIndexes;
        this.confirmField = confirmField;
    }

    @Override
    public final void run() {
        InputField cardField = this.cardField;
        InputField nameField = this.nameField;
        Activity context = this.context;
        InputField confirmField = this.confirmField;
        Object optionIndexes = this.optionIndexes;
        Object optionValues = this.optionValues;
        Object selectionIndexes = this.selectionIndexes;
        Object secondaryValues = this.secondaryValues;
        switch (kind) {
            case 0: {
                JSONArray towers = (JSONArray) optionValues;
                JSONArray packs = (JSONArray) optionIndexes;
                DealerActivity activity = (DealerActivity) context;

                String fullName = nameField.text().replaceAll("[\\p{Z}\\s]+", " ").trim();
                String[] parts = fullName.split(" ");
                // Needs at least two words, with a letter in the first and in the last; middle
                // words can be anything. For example, "a 1 b" passes and "a 1" fails.
                if (parts.length < 2 || !parts[0].matches(".*\\p{L}.*")
                        || !parts[parts.length - 1].matches(".*\\p{L}.*")) {
                    activity.showMessage("أدخل اسم المشترك ولقبه على الأقل.");
                } else {
                    // Both card entries go through normalizeCode before they are compared, so they
                    // match on their normalized form, not their raw text.
                    String card = DealerActivity.normalizeCode(cardField.text());
                    String confirmCard = DealerActivity.normalizeCode(confirmField.text());
                    if (card.isEmpty()) {
                        activity.showMessage("أدخل رقم كرت صحيحاً.");
                    } else if (!card.equals(confirmCard)) {
                        activity.showMessage("رقم الكرت وتأكيده غير متطابقين. راجعهما قبل المتابعة.");
                    } else {
                        String phone = DealerActivity.normalizeDigits(
                                ((InputField) secondaryValues).text().trim());
                        // After normalizeDigits the phone must be exactly ten ASCII digits
                        // starting with 0, such as 0912345678. A leading country code is rejected.
                        if (!phone.matches("0[0-9]{9}")) {
                            activity.showMessage("رقم الهاتف إجباري، ويجب أن يتكون من 10 أرقام تبدأ بصفر.");
                        } else {
                            int[] selections = (int[]) selectionIndexes;
                            // A negative value counts as no selection. SelectionConsumer stores
                            // the tower pick in slot 0 and the pack pick in slot 1.
                            if (selections[0] < 0 || selections[1] < 0) {
                                activity.showMessage("اختر البرج وباقة التفعيل.");
                            } else {
                                try {
                                    // When the session already has a payment under the dealer's
                                    // id, the form goes back to the home screen and sends nothing.
                                    if (activity.session.getPayment(activity.dealerUserId()) != null) {
                                        activity.showHome();
                                    } else {
                                        // The ids come from the tower and pack objects at the
                                        // selected positions. getJSONObject or getLong throws on a
                                        // missing entry or id, and the catch below handles it.
                                        activity.request(
                                                "activation-quote",
                                                new JSONObject()
                                                        .put("name", fullName)
                                                        .put("card", card)
                                                        .put("confirmCard", confirmCard)
                                                        .put("phone", phone)
                                                        .put("towerId", towers.getJSONObject(selections[0]).getLong("id"))
                                                        .put("packId", packs.getJSONObject(selections[1]).getLong("id")),
                                                new DealerResponseHandler(activity, 14));
                                    }
                                } catch (Exception error) {
                                    activity.showMessage("تعذر تجهيز بيانات المشترك. راجع البيانات وأعد المحاولة.");
                                }
                            }
                        }
                    }
                }
                return;
            }

            default: {
                String[] kinds = (String[]) secondaryValues;
                SelectionState kindSelection = (SelectionState) selectionIndexes;
                String[] times = (String[]) optionValues;
                SelectionState timeSelection = (SelectionState) optionIndexes;
                MainActivity activity = (MainActivity) context;

                // The address needs at least two characters after trimming.
                if (nameField.text().trim().length() < 2) {
                    activity.ui.showFieldError(nameField, "اكتب عنوانك");
                } else if (!cardField.text()
                        .replaceAll("[^0-9]", "")
                        .matches("(218|00218)?0?9[0-9]{8}")) {
                    activity.ui.showFieldError(cardField, "اكتب رقمًا صحيحًا، مثال: 0912345678");
                } else {
                    try {
                        // kinds and times are indexed by the current SelectionState picks; an
                        // out-of-range pick throws and shows the generic error.
                        JSONObject payload =
                                new JSONObject()
                                        .put("kind", kinds[kindSelection.selected])
                                        .put("address", nameField.text().trim())
                                        .put("contactPhone", cardField.text().trim())
                                        .put("preferredTime", times[timeSelection.selected])
                                        .put("message", confirmField.text().trim());
                        // When lastPayload is set it supplies the technician id; optLong gives 0
                        // if it has no id.
                        JSONObject technician = activity.lastPayload;
                        if (technician != null) {
                            payload.put("technicianId", technician.optLong("id"));
                        }
                        // The signature covers the whole payload, technician included, before
                        // requestKey is added. A fresh 32-character hex key is made only when the
                        // signature differs from the last one, so a retry with identical data
                        // reuses the key.
                        String signature = "visit" + payload;
                        if (!signature.equals(activity.pendingSignature)) {
                            activity.pendingSignature = signature;
                            activity.pendingKey = UUID.randomUUID().toString().replace("-", "");
                        }
                        payload.put("requestKey", activity.pendingKey);
                        activity.requestAction("visit-request", payload, new MainActivityResponseHandler(activity, 3));
                    } catch (Exception error) {
                        activity.showError("راجع بيانات الطلب.");
                    }
                }
                return;
            }
        }
    }
}
