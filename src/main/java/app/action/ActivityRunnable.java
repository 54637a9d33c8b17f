package app.action;

import java.util.function.Consumer;

import ly.lsat.subscriber.DealerActivity;

import org.json.JSONObject;

/**
 * Receives the login stored for the fingerprint. Id 1 is the dealer's: it signs in with the saved
 * username and password and does not store them again.
 */
public final class ActivityRunnable implements Consumer<JSONObject> {
    public final int id;
    public final DealerActivity activity;

    public ActivityRunnable(int id, DealerActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void accept(JSONObject login) {
        // Missing fields are sent as empty strings and the server refuses them.
        activity.attemptLogin(login.optString("username"), login.optString("password"), false, null);
    }
}
