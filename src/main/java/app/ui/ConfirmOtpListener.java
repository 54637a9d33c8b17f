package app.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.form.InputField;

import ly.lsat.subscriber.PaymentActivity;

/**
 * 0 confirms the payment code typed in the OTP dialog (activity, code field, dialog). 1 is the eye
 * next to the dealer password (shared flag, password field, eye icon) and shows or hides it.
 */
public final class ConfirmOtpListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int action;

    public ConfirmOtpListener(Object first, Object second, Object third, int action) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                PaymentActivity activity = (PaymentActivity) first;
                InputField otpField = (InputField) second;
                String code = PaymentActivity.toLatinDigits(otpField.text().trim());
                if (!code.matches("[0-9]+")) {
                    activity.ui.showFieldError(otpField, "أدخل الرمز المكوّن من أرقام فقط.");
                    return;
                }
                ((Dialog) third).dismiss();
                try {
                    activity.submitRequest(PaymentActivity.newAction("otp-confirm").put("orderId", activity.currentOrder.getString("id")).put("code", code), new PaymentCallback(activity, 2));
                } catch (Exception e) {
                    activity.ui.showMessageDialog("راجع بيانات الدفع.");
                }
                return;
            }
            default: {
                boolean[] hidden = (boolean[]) first;
                EditText password = ((InputField) second).editText;
                ImageView eye = (ImageView) third;
                // The flag starts false while the text is masked, so each tap flips it and true
                // means the password is shown.
                hidden[0] = !hidden[0];
                // setInputType resets the typeface and the caret, so both are put back.
                Typeface typeface = password.getTypeface();
                password.setInputType(InputType.TYPE_CLASS_TEXT | (hidden[0] ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                password.setTypeface(typeface);
                password.setSelection(password.length());
                eye.setImageTintList(ColorStateList.valueOf(hidden[0] ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.mutedTextColor));
                eye.setContentDescription(hidden[0] ? "إخفاء كلمة المرور" : "إظهار كلمة المرور");
            }
        }
    }
}
