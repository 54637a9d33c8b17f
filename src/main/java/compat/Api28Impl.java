/*
 * Static wrappers for calls added in API 28. The three weight methods derive a new Typeface from a
 * base at weights 400, 500 and 700, with italic off. The two shadow methods color a view's ambient
 * or spot elevation shadow. That color is black in dark mode and the theme's primary color
 * otherwise, and ThemeLayoutHelper's static fields are read again on each call.
 */
package compat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import app.ui.ThemeLayoutHelper;

/** Calls that exist from API 28: weighted typefaces and tinted elevation shadows. */
public final class Api28Impl {
    private Api28Impl() {
    }

    public static Typeface toRegular(Typeface base) {
        return Typeface.create(base, 400, false);
    }

    public static Typeface toMedium(Typeface base) {
        return Typeface.create(base, 500, false);
    }

    public static Typeface toBold(Typeface base) {
        return Typeface.create(base, 700, false);
    }

    public static void tintAmbientShadow(View view) {
        view.setOutlineAmbientShadowColor(shadowColor());
    }

    public static void tintSpotShadow(View view) {
        view.setOutlineSpotShadowColor(shadowColor());
    }

    private static int shadowColor() {
        return ThemeLayoutHelper.darkMode ? Color.BLACK : ThemeLayoutHelper.primaryColor;
    }
}
