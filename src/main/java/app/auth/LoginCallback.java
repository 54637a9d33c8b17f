package app.auth;

import org.json.JSONException;
import org.json.JSONObject;

import app.form.InputField;
import app.ui.BiometricLock;
import app.ui.RequestSender;
import app.ui.ResponseCallback;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.MainActivity;

/**
 * The reply to a login: the subscriber's (a ResponseCallback for MainActivity) or the dealer's (a
 * RequestSender for DealerActivity). Both save the session token, keep the login for biometric
 * sign-in when store is set, load the account and then offer biometric login.
 */
public final class LoginCallback implements ResponseCallback, RequestSender {
    public final MainActivity main;
    public final DealerActivity dealer;
    /** The dealer's password field; null for a biometric login. */
    public final InputField field;
    public final String user;
    public final String secret;
    /** True for details typed into the form, false for a biometric login, which are kept already. */
    public final boolean store;

    public LoginCallback(MainActivity activity, String phone, String card, boolean addingAccount) {
        this.main = activity;
        this.dealer = null;
        this.field = null;
        this.user = phone;
        this.secret = card;
        this.store = addingAccount;
    }

    public LoginCallback(DealerActivity activity, InputField field, String user, String pass, boolean store) {
        this.main = null;
        this.dealer = activity;
        this.field = field;
        this.user = user;
        this.secret = pass;
        this.store = store;
    }

    @Override
    public void onResponse(JSONObject response) throws JSONException {
        MainActivity a = main;
        // saveToken refuses anything but a 43-character base64url token.
        try {
            a.session.saveToken(response.optString("token"));
        } catch (Exception e) {
            a.showError("تعذر حفظ جلسة الدخول. حاول مجددًا.");
            return;
        }
        if (store) {
            BiometricLock.storeBiometricLogin(a, "subscriber", user,
                    new JSONObject().put("phone", user).put("cardNo", secret));
        }
        // The card that was open before an added one stays in the stored list; back no longer
        // returns to it.
        a.pendingCardId = 0L;
        a.accountData = null;
        a.showSplash();
        a.bootstrap();
        BiometricLock.promptEnableBiometric(a, a.ui, "subscriber");
    }

    @Override
    public void submit(JSONObject response) throws JSONException {
        DealerActivity d = dealer;
        try {
            d.session.saveToken(response.optString("token"));
        } catch (Exception e) {
            d.showMessage("تعذر حفظ جلسة الدخول. حاول مجددًا.");
            return;
        }
        // The password is cleared only now, so a failed login keeps it for another try.
        if (field != null) {
            field.editText.setText("");
        }
        if (store) {
            BiometricLock.storeBiometricLogin(d, "dealer", user,
                    new JSONObject().put("username", user).put("password", secret));
        }
        d.loadBootstrap();
        BiometricLock.promptEnableBiometric(d, d.ui, "dealer");
    }
}
