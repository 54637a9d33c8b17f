/*
 * Sends a status update for one visit request when a status string is chosen, reading the
 * technician choice from a shared one-element long array. A zero in that slot means no technician,
 * which blocks every status except cancelled. The payload carries the visit id, the status, the
 * trimmed note, and the technician id only when one is set.
 */
package app.ui;

import java.util.function.Consumer;

import app.form.InputField;
import ly.lsat.subscriber.DealerActivity;

import org.json.JSONObject;

public final class VisitStatusConsumer implements Consumer {
    public final DealerActivity activity;
    public final long[] selection;
    public final JSONObject json;
    public final InputField noteField;

    public VisitStatusConsumer(
            DealerActivity activity, long[] selection, JSONObject json, InputField noteField) {
        this.activity = activity;
        this.selection = selection;
        this.json = json;
        this.noteField = noteField;
    }

    @Override
    public final void accept(Object item) {
        JSONObject json = this.json;
        InputField noteField = this.noteField;
        String status = (String) item;
        DealerActivity activity = this.activity;
        boolean cancelled = "cancelled".equals(status);
        long[] selection = this.selection;
        // Cancelling with no technician chosen passes this check, and its payload leaves
        // technicianId out.
        if (!cancelled && selection[0] == 0L) {
            activity.showMessage("اختر الفني أولًا.");
        } else {
            try {
                // getLong throws if the visit JSON has no numeric id; the failure message then
                // shows and nothing is sent.
                JSONObject payload =
                        new JSONObject()
                                .put("id", json.getLong("id"))
                                .put("status", status)
                                .put("note", noteField.text().trim());
                long technicianId = selection[0];
                if (technicianId != 0L) {
                    payload.put("technicianId", technicianId);
                }
                activity.request("visit-update", payload, new DealerResponseHandler(activity, 18));
            } catch (Exception error) {
                activity.showMessage("تعذر تحديث الطلب.");
            }
        }
    }
}
