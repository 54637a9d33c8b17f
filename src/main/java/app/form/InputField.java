package app.form;

import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A labelled input row: the box around the EditText, and the error text shown under it. */
public final class InputField {
    public final LinearLayout container;
    public final EditText editText;
    /** Null until the first error is shown. */
    public TextView errorView;
    public GradientDrawable normalBackground;

    public InputField(LinearLayout container, EditText editText) {
        this.container = container;
        this.editText = editText;
    }

    public String text() {
        return editText.getText().toString();
    }
}
