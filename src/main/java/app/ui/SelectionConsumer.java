/*
 * Takes the index chosen in a picker dialog and records it in a shared array; kind decides which
 * slot is written and what happens next. Kinds 0 to 3 store the index in an int array and show the
 * matching option text in a TextView. Every other kind looks up a technician id in a JSON array,
 * stores it in a one-element long array, and then runs an ActionTask. The fields are typed Object
 * because their meaning shifts with kind.
 */
package app.ui;

import android.widget.TextView;

import java.util.function.IntConsumer;

import org.json.JSONArray;

import app.runtime.ActionTask;

public final class SelectionConsumer implements IntConsumer {
    public final Object target;
    public final Object source;
    public final Object payload;
    public final int kind;

    public SelectionConsumer(Object target, Object source, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.payload = payload;
    }

    @Override
    public final void accept(int index) {
        switch (this.kind) {
            case 0: {
                int[] selections = (int[]) this.target;
                String[] options = (String[]) this.payload;
                // Kind 0 writes slot 1, the pack slot that FormSubmitTask reads as selections[1];
                // kinds 1 to 3 write slot 0.
                selections[1] = index;
                String option = options[index];
                TextView label = (TextView) this.source;
                label.setText(option);
                return;
            }

            case 1: {
                int[] selections = (int[]) this.target;
                String[] option = (String[]) this.payload;
                selections[0] = index;
                String option2 = option[index];
                TextView label2 = (TextView) this.source;
                label2.setText(option2);
                return;
            }

            case 2: {
                int[] selections = (int[]) this.target;
                String[] option = (String[]) this.payload;
                selections[0] = index;
                String option2 = option[index];
                TextView label2 = (TextView) this.source;
                label2.setText(option2);
                return;
            }

            case 3: {
                int[] selections = (int[]) this.target;
                String[] option = (String[]) this.payload;
                selections[0] = index;
                String[] labels = option;
                // Kind 3 prefixes the label with the payment-method caption, so picking index 1 of
                // ["a","b"] shows the caption followed by b.
                String label = "طريقة السداد: " + labels[index];
                TextView labelView = (TextView) this.source;
                labelView.setText(label);
                return;
            }

            default: {
                long[] selectionCell = (long[]) this.target;
                JSONArray array = (JSONArray) this.source;
                ActionTask task = (ActionTask) this.payload;
                // optLong gives 0 when the object has no id, and VisitStatusConsumer treats 0 as
                // no technician chosen.
                long technicianId = array.optJSONObject(index).optLong("id");
                selectionCell[0] = technicianId;
                // The task runs only after the id is stored, so it sees the new selection.
                task.run();
                return;
            }
        }
    }
}
