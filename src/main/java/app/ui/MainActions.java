/*
 * Runnable mapping a type number to one action on the main subscriber screen: switching sections,
 * opening other screens or directories, biometric prompts, saving a card and logging out. Some
 * actions chain into others: type 3 runs type 16 after the biometric check, and type 4's logout
 * dialog is given type 18. Several types share one effect, such as 1 and 10, 8 and 14, 9 and 15,
 * and 21 and any unlisted type.
 */
package app.ui;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executors;

import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.FootballActivity;
import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.R;

import app.runtime.ActionTask;

public final class MainActions implements Runnable {
    public final int type;
    public final MainActivity activity;

    public MainActions(final MainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (this.type) {
            case 0 -> {
                activity.getClass();
                // Sends a "requests" call with a null second argument; the reply goes to
                // MainActivityResponseHandler type 4.
                activity.requestAction("requests", null, new MainActivityResponseHandler(activity, 4));
            }
            case 1 -> {
                activity.section = "technicians";
                activity.renderSection();
            }
            case 2 -> {
                // Ignored while busy. The current card must be saved first; if saving fails, an
                // error shows and nothing else changes.
                if (!activity.busy) {
                    try {
                        activity.saveCard();
                    } catch (final Exception ignored) {
                        activity.showError("تعذر حفظ الكرت الحالي.");
                        return;
                    }
                    // Remembers the current subscriber before the token is cleared, then drops the
                    // account data and shows the login.
                    activity.pendingCardId = activity.subscriberId();
                    activity.session.clearToken();
                    ++activity.generation;
                    activity.accountData = null;
                    activity.biometricPrompted = true;
                    activity.showLogin();
                }
            }
            case 3 -> BiometricLock.guardWithBiometric(activity, activity.ui, "subscriber", new MainActions(activity, 16));
            // The question differs depending on whether loadAccounts returns any stored accounts.
            case 4 -> activity.ui.showAlertDialog(R.drawable.ic_account, "تسجيل الخروج", ApiClient.loadAccounts(activity).length() > 0 ? "هل تريد تسجيل الخروج من هذا الكرت؟ تبقى كروتك الأخرى مفتوحة على هذا الجهاز." : "هل تريد تسجيل الخروج من حسابك على هذا الجهاز؟", "خروج", "رجوع",
                    new MainActions(activity, 18));
            case 5 -> {
                activity.section = "wallet";
                activity.renderSection();
            }
            case 6 -> {
                activity.getClass();
                activity.startActivity(new Intent(activity, FootballActivity.class));
            }
            case 7 -> {
                activity.getClass();
                ApiUtils.startPaymentActivity(activity, false);
            }
            case 8 -> {
                activity.openDirectory("frequencies");
            }
            case 9 -> {
                activity.openDirectory("dealers");
            }
            case 10 -> {
                activity.section = "technicians";
                activity.renderSection();
            }
            case 11 -> {
                activity.bootstrap();
            }
            case 12 -> {
                activity.showLogin();
            }
            case 13 -> {
                activity.getClass();
                activity.startActivity(new Intent(activity, DealerActivity.class));
            }
            case 14 -> {
                activity.openDirectory("frequencies");
            }
            case 15 -> {
                activity.openDirectory("dealers");
            }
            case 16 -> {
                activity.renderSection();
            }
            case 17 -> {
                activity.section = "home";
                activity.renderSection();
            }
            case 18 -> {
                // Token and subscriber id are read before clearToken, because the logout request
                // below still needs the old token.
                final String token = activity.session.getToken();
                final long userId = activity.subscriberId();
                // Forget the payment numbers stored for this card.
                try {
                    final SharedPreferences preferences = activity.getSharedPreferences("pay_numbers", 0);
                    final String key = ApiClient.accountKey(userId, false);
                    // The key is built from the subscriber id; failures are ignored so that logout
                    // continues.
                    preferences.edit().remove("json_" + key).commit();
                } catch (final Exception ignored2) {
                }
                activity.session.clearToken();
                // The saved biometric login is kept only when the biometric lock is turned on for
                // the subscriber.
                if (!activity.getSharedPreferences("biometric_lock", 0).getBoolean("subscriber", false)) {
                    BiometricLoginStore.clearBiometricLogin(activity, "subscriber");
                }
                activity.biometricPrompted = true;
                final LogoutTask logoutTask = new LogoutTask(1, token);
                activity.executor.execute(logoutTask);
                ++activity.generation;
                // If another stored account can be restored, the screen reloads into it starting
                // from home; otherwise the device returns to the welcome screen.
                if (activity.restoreStoredSession()) {
                    activity.accountData = null;
                    activity.section = "home";
                    activity.showSplash();
                    activity.bootstrap();
                } else {
                    activity.getSystemService(NotificationManager.class).cancelAll();
                    // Without a dealer session no one needs the token sync job or the messaging token.
                    if (new EncryptedSessionStore(activity, "dealer_session", "lebda.dealer.session.v1").getToken() == null) {
                        activity.getSystemService(JobScheduler.class).cancel(1101);
                        FirebaseMessaging.getInstance().deleteToken();
                    }
                    activity.showWelcome();
                }
            }
            case 19 -> {
                activity.resumeSession();
            }
            case 20 -> {
                final MainActivity loginPanel = this.activity;
                final ThemeLayoutHelper ui = loginPanel.ui;
                final ActionConsumer callback = new ActionConsumer(loginPanel, 2);
                // The prompt's result is handled by an ActionTask of type 1 for the subscriber
                // key, which receives the type 2 ActionConsumer and the theme helper.
                BiometricLock.showBiometricPrompt(loginPanel, "سجّل دخولك ببصمتك", new ActionTask(loginPanel, "subscriber", callback, ui, 1));
            }
            case 21 -> {
                // Type 21 and the default reset lastPayload before opening visit-form, unlike type
                // 22, which opens visits without touching it.
                activity.lastPayload = null;
                activity.section = "visit-form";
                activity.renderSection();
            }
            case 22 -> {
                activity.section = "visits";
                activity.renderSection();
            }
            default -> {
                activity.lastPayload = null;
                activity.section = "visit-form";
                activity.renderSection();
            }
        }
    }
}
