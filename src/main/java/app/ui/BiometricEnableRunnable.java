/*
 * Turns biometric unlock off or on for one preference key and then reports the result to the user.
 * Mode 0 disables it through BiometricLock, while every other mode writes the flag directly. The
 * caller's runnable always runs before the toast or dialog, so it can refresh the screen first.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

public final class BiometricEnableRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final String key;
    public final Runnable runnable;
    public final ThemeLayoutHelper ui;

    public BiometricEnableRunnable(
            Activity context,
            String key,
            Runnable onSuccess,
            ThemeLayoutHelper ui,
            int mode) {
        this.mode = mode;
        this.activity = context;
        this.key = key;
        this.runnable = onSuccess;
        this.ui = ui;
    }

    @Override
    public final void run() {
        int i = this.mode;
        ThemeLayoutHelper ui = this.ui;
        Runnable runnable = this.runnable;
        String key = this.key;
        Activity activity = this.activity;
        switch (i) {
            case 0:
                BiometricLock.disableBiometric(activity, key);
                runnable.run();
                ui.showToast("تم إيقاف الدخول بالبصمة");
                return;
            default:
                // Enabling stores true under the key in the biometric_lock preferences. apply()
                // writes in the background without blocking the UI thread.
                SharedPreferences prefs =
                    activity.getSharedPreferences("biometric_lock", 0);
                prefs.edit().putBoolean(key, true).apply();
                runnable.run();
                // The feedback depends on whether the separate biometric_login preferences already
                // hold an entry for the same key. If they do, a short toast is enough; otherwise a
                // longer message dialog is shown.
                if (activity.getSharedPreferences("biometric_login", 0).contains(key)) {
                    ui.showToast("تم تفعيل الدخول بالبصمة");
                } else {
                    ui.showMessageDialog(
                        "تم تفعيل البصمة لفتح التطبيق. سيعمل "
                        + "الدخول بالبصمة بعد تسجيل دخولك القادم "
                        + "بالبيانات مرة واحدة.");
                }
                return;
        }
    }
}
