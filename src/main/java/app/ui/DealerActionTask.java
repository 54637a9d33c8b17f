/*
 * Dispatches one dealer-screen action, chosen by an integer code, when run. Most codes call
 * activity.request with an endpoint name and a DealerResponseHandler whose own code selects how
 * the reply is handled. The other codes switch screens, build a form, run biometric checks or log
 * out. Codes 8, 9 and 14 are also reused inside this class as follow-up tasks, so renumbering a
 * case changes those callers too.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.LinearLayout;

import app.action.ActivityRunnable;
import app.form.InputField;
import app.runtime.ActionTask;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.R;

public final class DealerActionTask implements Runnable {
    public final int action;
    public final DealerActivity activity;

    public DealerActionTask(DealerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        DealerActivity activity = this.activity;
        switch (action) {
            case 0: {
                // getClass() only forces a NullPointerException here if activity is null, before
                // any request is sent. The other request cases repeat the same pattern.
                activity.getClass();
                ApiUtils.startPaymentActivity(activity, true);
                return;
            }
            case 1: {
                activity.getClass();
                activity.request("activation-options", null, new DealerResponseHandler(activity, 5));
                return;
            }
            case 2:
                DealerActivity.showSearch(activity);
                return;
            case 3: {
                activity.getClass();
                activity.request("history", null, new DealerResponseHandler(activity, 3));
                return;
            }
            case 4: {
                activity.getClass();
                activity.request("tech-list", null, new DealerResponseHandler(activity, 13));
                return;
            }
            case 5: {
                activity.getClass();
                activity.request("visit-list", null, new DealerResponseHandler(activity, 10));
                return;
            }
            case 6: {
                activity.getClass();
                activity.request("ops-options", null, new DealerResponseHandler(activity, 7));
                return;
            }
            case 7:
                // Closes the activity without logging out.
                activity.finish();
                return;
            case 8: {
                // The dealer's scoped entry in pay_numbers is removed only when dealerInfo is
                // loaded. Any failure is swallowed so that logout still continues.
                if (activity.dealerInfo != null) {
                    long dealerId = activity.dealerUserId();
                    try {
                        SharedPreferences prefs = activity.getSharedPreferences("pay_numbers", Context.MODE_PRIVATE);
                        String scopedKey = ApiClient.accountKey(dealerId, true);
                        try {
                            prefs.edit().remove("json_" + scopedKey).commit();
                        } catch (Throwable th) {
                            throw th;
                        }
                    } catch (Exception e) {
                        /* Cleanup is best effort. */
                    }
                }
                // The token is read before clearToken so that LogoutTask still receives it after
                // the session is wiped.
                String token = activity.session.getToken();
                activity.session.clearToken();
                SharedPreferences lockPrefs = activity.getSharedPreferences("biometric_lock", Context.MODE_PRIVATE);
                // The stored biometric login is erased unless the dealer flag in biometric_lock is
                // true.
                if (!lockPrefs.getBoolean("dealer", false)) {
                    BiometricLoginStore.clearBiometricLogin(activity, "dealer");
                }
                activity.biometricPrompted = true;
                activity.showLogin();
                // The UI has already switched to login. The logout request then runs on the
                // activity's executor with the captured token.
                LogoutTask logout = new LogoutTask(0, token);
                activity.executor.execute(logout);
                return;
            }
            case 9: {
                activity.showHome();
                return;
            }
            case 10: {
                DealerActivity dealer = this.activity;
                ThemeLayoutHelper ui = dealer.ui;
                ActivityRunnable unlockTask = new ActivityRunnable(1, dealer);
                // The prompt is given an ActionTask that carries the dealer key and an
                // ActivityRunnable with code 1.
                BiometricLock.showBiometricPrompt(dealer, "سجّل دخولك ببصمتك", new ActionTask(dealer, "dealer", unlockTask, ui, 1));
                return;
            }
            case 11: {
                activity.loadBootstrap();
                return;
            }
            case 12: {
                DealerActivity dealer = this.activity;
                dealer.currentScreen = "ops";
                // Going back from this page runs code 9, which shows home.
                dealer.showPage("بدل فاقد أو استبدال كرت", "الكرت الجديد يأخذ نفس الصلاحية، والرصيد لا يتغير", true, new DealerActionTask(dealer, 9));
                LinearLayout box = dealer.ui.addCard(dealer.content, 8);
                InputField oldCard = dealer.ui.addInputField(box, "رقم الكرت القديم", "000000", InputType.TYPE_CLASS_NUMBER, R.drawable.ic_subscriber_channels, true);
                InputField newCard = dealer.ui.addInputField(box, "رقم الكرت الجديد", "000000", InputType.TYPE_CLASS_NUMBER, R.drawable.ic_subscriber_channels, true);
                InputField confirmCard = dealer.ui.addInputField(box, "تأكيد رقم الكرت الجديد", "أعد كتابته", InputType.TYPE_CLASS_NUMBER, R.drawable.ic_subscriber_channels, true);
                InputField reason = dealer.ui.addInputField(box, "سبب الاستبدال", "مثال: بدل فاقد", InputType.TYPE_CLASS_TEXT, 0, true);
                // One request id is made per form build and handed to BackgroundTask with the four
                // fields, so every tap of this button carries the same id until the page is
                // rebuilt.
                String requestId = DealerActivity.newRequestId();
                dealer.ui.addDangerButton(dealer.content, "معاينة الاستبدال", R.drawable.ic_check_circle, new BackgroundTask(dealer, oldCard, newCard, confirmCard, reason, requestId));
                dealer.ui.animateChildrenIn(dealer.content);
                return;
            }
            case 13: {
                // This passes null, unlike DealerItemTask code 4, which passes the selected item.
                activity.showTechForm(null);
                return;
            }
            case 14: {
                activity.getClass();
                activity.request("refund-list", null, new DealerResponseHandler(activity, 8));
                return;
            }
            case 15: {
                activity.getClass();
                activity.request("credit-list", null, new DealerResponseHandler(activity, 4));
                return;
            }
            case 16:
                // Code 9 is handed to guardWithBiometric as the task for the dealer key.
                BiometricLock.guardWithBiometric(activity, activity.ui, "dealer", new DealerActionTask(activity, 9));
                return;
            default:
                // Any code not matched above, such as 17 or -1, opens a confirmation dialog whose
                // confirm button runs code 8, the logout path.
                activity.ui.showAlertDialog(R.drawable.ic_account, "تسجيل خروج الموزع",
                        "هل تريد تسجيل الخروج من حساب الموزع على هذا الجهاز؟",
                        "خروج", "رجوع", new DealerActionTask(activity, 8));
                return;
        }
    }
}
