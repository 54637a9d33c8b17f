/*
 * Guards the app behind a biometric or screen-lock check and switches that login on and off for
 * each clientKey. An on/off flag per clientKey lives in the biometric_lock preferences, and the
 * encrypted session lives in BiometricLoginStore. disableBiometric clears both, and each check
 * that finds the device no longer secure calls it. The static lockSuspended flag is set by login
 * storage and by the enable offer, and it makes shouldRequireUnlock answer false. The lifecycle
 * callbacks at the end clear that flag again once every started activity has stopped outside a
 * configuration change.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import api30.Api30Calls;
import app.form.ActionRunnable;
import legacy.LegacyPromptCalls;
import ly.lsat.subscriber.R;
import prompt.PromptBuilders;

public final class BiometricLock implements Application.ActivityLifecycleCallbacks {
    /**
     * Count of activities between onActivityStarted and onActivityStopped. It is shared
     * statically, so it only stays correct if a single instance is registered.
     */
    public static int startedActivities;
    // Set once the user has passed login or unlock; cleared when the app goes to the background.
    public static boolean lockSuspended;

    /**
     * Does nothing for a finishing or destroyed activity, because a prompt cannot attach to it.
     * The CancellationSignal is not kept, so callers cannot cancel the prompt. Only
     * BiometricAuthCallback learns the outcome and runs onSuccess.
     */
    public static void showBiometricPrompt(Activity activity, String subtitle, Runnable onSuccess) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        BiometricPrompt.Builder builder = PromptBuilders.prepareBuilder(PromptBuilders.createBuilder(activity)).setSubtitle(subtitle);
        // On API 30 and up the allowed authenticators are set through Api30Calls; below that
        // LegacyPromptCalls is used.
        if (Build.VERSION.SDK_INT >= 30) Api30Calls.setAllowedAuthenticators(builder);
        else LegacyPromptCalls.allowDeviceCredential(builder);
        builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricAuthCallback(onSuccess));
    }

    /**
     * Reports true only when three things hold: the flag is on, the API level is 29 or higher, and
     * an encrypted login is stored for clientKey. Unlike a plain check, it also has a side effect.
     */
    public static boolean canLoginWithBiometric(Activity activity, String clientKey) {
        if (!activity.getSharedPreferences("biometric_lock", Activity.MODE_PRIVATE).getBoolean(clientKey, false)
                || Build.VERSION.SDK_INT < 29 || !BiometricLoginStore.getLoginPrefs(activity).contains(clientKey)) return false;
        // If the screen lock was removed after enabling, the stored login is wiped here, so the
        // next call fails at the first test.
        if (!isDeviceSecure(activity)) { disableBiometric(activity, clientKey); return false; }
        return true;
    }

    public static boolean isDeviceSecure(Context context) {
        // A missing KeyguardManager counts as not secure.
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static void disableBiometric(Context context, String clientKey) {
        // Removes the flag first, then the stored ciphertext, its user hash and the keystore key.
        // A later enable therefore starts from a fresh key.
        context.getSharedPreferences("biometric_lock", Activity.MODE_PRIVATE).edit().remove(clientKey).apply();
        BiometricLoginStore.clearBiometricLogin(context, clientKey);
    }

    /**
     * Builds a full-screen, non-cancelable lock screen and returns it so the caller can dismiss
     * it. The same ActionRunnable (code 6) is both the button action and the automatic first
     * attempt.
     */
    public static Dialog showBiometricLockDialog(Activity activity, ThemeLayoutHelper ui, Runnable onSuccess) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = ui.createVerticalLayout();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(ui.dpToPx(32), 0, ui.dpToPx(32), 0);
        root.setBackground(new LayerDrawable(new Drawable[]{new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF240A4D, 0xFF3F1288, 0xFF4E1A9C}), new ArcWaveDrawable(ui, true)}));
        View orb = ui.createLogo(28, 96, 6); orb.setElevation(ui.dpToPx(12)); root.addView(orb);
        TextView title = ui.createTextView("نجمة مقفلة", 24, Color.WHITE, true);
        title.setGravity(Gravity.CENTER); root.addView(title, ui.createTopMarginParams(22));
        TextView message = ui.createTextView("استخدم بصمتك أو رمز قفل الهاتف لفتح حسابك.", 14, 0xCCFFFFFF, false);
        message.setGravity(Gravity.CENTER); root.addView(message, ui.createTopMarginParams(6));
        ActionRunnable unlock = new ActionRunnable(activity, dialog, onSuccess, 6);
        LinearLayout button = ui.createHorizontalLayout(); button.setGravity(Gravity.CENTER); button.setPadding(ui.dpToPx(26), ui.dpToPx(14), ui.dpToPx(26), ui.dpToPx(14));
        button.setBackground(ThemeLayoutHelper.createRippleDrawable(ui.createGradientDrawable(40, GradientDrawable.Orientation.RIGHT_LEFT, 0xFFC9A55C, 0xFFE9D5A4), 0x40FFFFFF));
        button.addView(ui.createIcon(R.drawable.ic_shield, 0xFF240A4D, 20));
        TextView buttonText = ui.createTextView("فتح بالبصمة", 15.5f, 0xFF240A4D, true);
        LinearLayout.LayoutParams buttonTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonTextParams.setMarginStart(ui.dpToPx(8)); button.addView(buttonText, buttonTextParams);
        ui.setClickFeedback(button, unlock);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dpToPx(34); params.gravity = Gravity.CENTER_HORIZONTAL; root.addView(button, params);
        dialog.setContentView(root); dialog.setCancelable(false);
        // Back presses go to BackKeyListener, since setCancelable(false) alone would just ignore
        // them.
        dialog.setOnKeyListener(new BackKeyListener(activity));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // FLAG_SECURE keeps the locked screen out of screenshots and the recent-apps preview.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            window.setStatusBarColor(Color.TRANSPARENT); window.setNavigationBarColor(0xFF4E1A9C);
        }
        // The prompt opens on its own shortly after the dialog is shown.
        dialog.show(); root.postDelayed(unlock, 250); return dialog;
    }

    /**
     * Does not check that a stored login exists, only that the flag is on. So a lock can be
     * required even when biometric login itself is unavailable.
     */
    public static boolean shouldRequireUnlock(Activity activity, String clientKey) {
        if (lockSuspended || !activity.getSharedPreferences("biometric_lock", Activity.MODE_PRIVATE).getBoolean(clientKey, false)
                || Build.VERSION.SDK_INT < 29) return false;
        if (isDeviceSecure(activity)) return true;
        // Device lost its screen lock: drop the feature rather than lock the user out.
        disableBiometric(activity, clientKey); return false;
    }

    public static void promptEnableBiometric(Activity activity, ThemeLayoutHelper ui, String clientKey) {
        // lockSuspended is set before the checks, so even when no offer is shown, the current
        // foreground session is not asked to unlock. The offer appears only if the flag is off,
        // the API level is 29 or higher, biometrics report BIOMETRIC_SUCCESS, and a login is
        // already stored.
        lockSuspended = true; if (activity.getSharedPreferences("biometric_lock", Activity.MODE_PRIVATE).getBoolean(clientKey, false) || Build.VERSION.SDK_INT < 29 || getBiometricStatus(activity) != BiometricManager.BIOMETRIC_SUCCESS || !BiometricLoginStore.getLoginPrefs(activity).contains(clientKey)) return;
        // Confirming runs ActionRunnable code 7 with the ui and clientKey.
        ui.showAlertDialog(R.drawable.ic_shield, "الدخول بالبصمة", "سجّل دخولك وافتح التطبيق ببصمتك بدل إدخال البيانات في كل مرة.", "تفعيل البصمة", "ليس الآن", new ActionRunnable(activity, ui, clientKey, 7));
    }

    public static void storeBiometricLogin(Context context, String clientKey, String userId, JSONObject session) {
        // A fresh login counts as unlocked for this foreground session.
        lockSuspended = true;
        // Below API 29 or without a screen lock, nothing is stored, and any earlier login and flag
        // are removed.
        if (Build.VERSION.SDK_INT < 29 || !isDeviceSecure(context)) { disableBiometric(context, clientKey); return; }
        // A login stored for another user turns the lock off before the new login is stored.
        if (BiometricLoginStore.getLoginPrefs(context).contains(clientKey)
                && !BiometricLoginStore.hashUserId(userId).equals(BiometricLoginStore.getLoginPrefs(context).getString(clientKey + "_id", ""))) disableBiometric(context, clientKey);
        // Any failure, including a failed commit inside encryptLoginPayload, leaves no partial
        // entry behind.
        try { BiometricLoginStore.encryptLoginPayload(context, clientKey, userId, session); } catch (Exception e) { BiometricLoginStore.clearBiometricLogin(context, clientKey); }
    }

    public static int getBiometricStatus(Activity activity) {
        // A null manager is reported as BIOMETRIC_ERROR_NO_HARDWARE, so callers comparing with
        // BIOMETRIC_SUCCESS treat it as unavailable.
        BiometricManager manager = activity.getSystemService(BiometricManager.class); if (manager == null) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        return Build.VERSION.SDK_INT >= 30 ? Api30Calls.canAuthenticate(manager) : manager.canAuthenticate();
    }

    /**
     * Toggles the feature. When it is on, a confirm dialog turns it off (BiometricEnableRunnable
     * mode 0). When it is off and biometrics are ready, a prompt must succeed before mode 1 runs.
     * Otherwise only an explanatory message is shown.
     */
    public static void guardWithBiometric(Activity activity, ThemeLayoutHelper ui, String clientKey, Runnable action) {
        if (activity.getSharedPreferences("biometric_lock", Activity.MODE_PRIVATE).getBoolean(clientKey, false)) {
            ui.showAlertDialog(R.drawable.ic_shield, "إيقاف الدخول بالبصمة", "ستحتاج إدخال بياناتك عند تسجيل الدخول، ولن يُطلب التحقق عند فتح التطبيق.", "إيقاف", "رجوع", new BiometricEnableRunnable(activity, clientKey, action, ui, 0));
            return;
        }
        if (Build.VERSION.SDK_INT >= 29 && getBiometricStatus(activity) == BiometricManager.BIOMETRIC_SUCCESS) {
            showBiometricPrompt(activity, "أكّد بصمتك لتفعيل الدخول بالبصمة", new BiometricEnableRunnable(activity, clientKey, action, ui, 1));
        } else {
            ui.showMessageDialog("لا توجد بصمة مسجّلة في هاتفك. أضف بصمتك من إعدادات الهاتف ثم أعد المحاولة.");
        }
    }

    @Override public void onActivityStarted(Activity activity) { startedActivities++; }
    /**
     * Decrements the count, clamped at zero, and clears lockSuspended only when the count reaches
     * zero without a configuration change. Example: moving from A to B starts B (count 2) before A
     * stops (count 1), so nothing resets. Rotating the last activity stops it with
     * isChangingConfigurations true, so the unlock is kept.
     */
    @Override public void onActivityStopped(Activity activity) { startedActivities = Math.max(0, startedActivities - 1); if (startedActivities == 0 && !activity.isChangingConfigurations()) lockSuspended = false; }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
