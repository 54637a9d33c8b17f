package app.dialog;

import android.view.View;

import app.runtime.ActionTask;
import app.ui.SelectionConsumer;
import ly.lsat.subscriber.DealerActivity;

import org.json.JSONArray;

/**
 * The technician button of a visit (kind 2). It lists the technicians with the current one marked;
 * the pick is written into techId and the updater relabels the button.
 */
public final class ClickHandler implements View.OnClickListener {
    public final DealerActivity activity;
    public final JSONArray technicians;
    public final long[] techId;
    public final ActionTask updater;
    public final int kind;

    public ClickHandler(DealerActivity activity, JSONArray technicians, long[] techId, ActionTask updater, int kind) {
        this.activity = activity;
        this.technicians = technicians;
        this.techId = techId;
        this.updater = updater;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while a request runs.
        if (activity.busy) return;
        String[] names = new String[technicians.length()];
        // -1 leaves every row unmarked when no technician matches.
        int current = -1;
        for (int i = 0; i < technicians.length(); i++) {
            names[i] = technicians.optJSONObject(i).optString("name");
            if (technicians.optJSONObject(i).optLong("id") == techId[0]) current = i;
        }
        // SelectionConsumer's default kind stores the id and runs the updater.
        activity.ui.showOptionsDialog("اختر الفني", names, current,
                new SelectionConsumer(techId, technicians, updater, 4));
    }
}
