/*
 * Opens a single-choice dialog for one of four pickers on a DealerActivity and ignores taps while
 * the activity is busy. Each kind gives the dialog a title, the option labels, the stored index as
 * the preselection, and a SelectionConsumer. That consumer writes the chosen index back into the
 * shared selections array and shows the chosen label in the TextView. The forms read the same
 * array later, so the slot each picker reads must match the slot its consumer writes.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import ly.lsat.subscriber.DealerActivity;

public final class OptionPickerListener implements View.OnClickListener {
    public final DealerActivity activity;
    public final String[] options;
    public final int[] selections;
    public final TextView label;
    public final int kind;

    public OptionPickerListener(
            DealerActivity activity, String[] options, int[] selections, TextView label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.options = options;
        this.selections = selections;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 (tower) reads slot 0 and pairs with consumer kind 1. Kind 1 (activation packs)
        // reads slot 1 and pairs with consumer kind 0. Kind 2 (payment method) reads slot 0 and
        // pairs with consumer kind 3, which prefixes the label. Every other value (distributor)
        // reads slot 0 and pairs with consumer kind 2. The default label's place in the switch
        // does not change which case matches.
        switch (kind) {
            case 0:
                // busy is checked on each tap, so no dialog opens and no selection changes while
                // it is set.
                if (!this.activity.busy) {
                    int index = this.selections[0];
                    TextView label = this.label;
                    String[] options = this.options;
                    SelectionConsumer consumer = new SelectionConsumer(this.selections, label, options, 1);
                    this.activity.ui.showOptionsDialog(
                            "اختر البرج",
                            options,
                            index,
                            consumer);
                }
                return;

            default:
                if (!this.activity.busy) {
                    int index = this.selections[0];
                    TextView label = this.label;
                    String[] options = this.options;
                    SelectionConsumer consumer = new SelectionConsumer(this.selections, label, options, 2);
                    this.activity.ui.showOptionsDialog(
                            "اختر الموزع",
                            options,
                            index,
                            consumer);
                }
                return;

            case 1:
                if (!this.activity.busy) {
                    int index = this.selections[1];
                    TextView label = this.label;
                    String[] options = this.options;
                    SelectionConsumer consumer = new SelectionConsumer(this.selections, label, options, 0);
                    this.activity.ui.showOptionsDialog(
                            "باقات تفعيل كرت جديد",
                            options,
                            index,
                            consumer);
                }
                return;

            case 2:
                if (!this.activity.busy) {
                    int index = this.selections[0];
                    TextView label = this.label;
                    String[] options = this.options;
                    SelectionConsumer consumer = new SelectionConsumer(this.selections, label, options, 3);
                    this.activity.ui.showOptionsDialog(
                            "طريقة السداد",
                            options,
                            index,
                            consumer);
                }
                return;
        }
    }
}
