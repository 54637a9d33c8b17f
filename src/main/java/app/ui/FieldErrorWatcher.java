/*
 * Clears a form field's error state as soon as the user edits it. After each text change, if the
 * field's error view is showing, the view is hidden and the field container gets its non-error
 * background back.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.InputField;

public final class FieldErrorWatcher implements TextWatcher {
    public final ThemeLayoutHelper ui;
    public final InputField field;

    public FieldErrorWatcher(ThemeLayoutHelper ui, InputField field) {
        this.ui = ui;
        this.field = field;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        InputField field = this.field;
        // Nothing happens while no error is shown, so ordinary typing does not rebuild
        // backgrounds.
        if (((TextView) field.errorView).getVisibility() == View.VISIBLE) {
            ((TextView) field.errorView).setVisibility(View.GONE);
            View container = (LinearLayout) field.container;
            GradientDrawable background;
            View editText = (EditText) field.editText;
            // A focused field gets a fresh rounded, card-coloured background with a 2 dp
            // primary-colour stroke, while an unfocused one reuses the stored normalBackground.
            if (editText.hasFocus()) {
                int fillColor = ThemeLayoutHelper.cardColor;
                ThemeLayoutHelper helper = this.ui;
                background = helper.createRoundedDrawable(16.0F, fillColor, Color.TRANSPARENT);
                int strokeWidth = helper.dpToPx(2.0F);
                background.setStroke(strokeWidth, ThemeLayoutHelper.primaryColor);
            } else {
                background = (GradientDrawable) field.normalBackground;
            }
            container.setBackground(background);
        }
    }
}
