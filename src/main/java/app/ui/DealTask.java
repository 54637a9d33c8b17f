/*
 * Runnable whose type selects one of three jobs. Type 0 shows a confirmation dialog for activating
 * or renewing a card and passes a type 1 task to that dialog. Type 1 stores a payment record and
 * starts verifying it, or resumes a record already stored for the dealer user. Any other type
 * attaches a media metrics playback session to a player and its PlayerId. The shared fields hold
 * different objects per type, so each branch casts them to what it expects, and a mismatch throws
 * ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;

import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.analytics.MediaMetricsListener;
import androidx.media3.exoplayer.analytics.PlayerId;

import java.util.UUID;

import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.R;

import org.json.JSONObject;

public final class DealTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 are the dialog and payment steps, and every other value
     * takes the media metrics branch.
     */
    public final int type;
    public final Context activity;
    public final boolean activate;
    public final Object data;
    public final Object input;

    public DealTask(final Context context, final boolean activate, final Object data, final Object input, final int type) {
        this.type = type;
        this.activity = context;
        this.activate = activate;
        this.data = data;
        this.input = input;
    }

    /**
     * Builds the type 1 payment step: the confirmation string goes to input and the quote to data,
     * which is where case 1 reads them back.
     */
    public DealTask(final DealerActivity dealerActivity, final String confirmation, final JSONObject quote, final boolean activate) {
        this.type = 1;
        this.activity = dealerActivity;
        this.input = confirmation;
        this.data = quote;
        this.activate = activate;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0 -> {
                final DealerActivity activity = (DealerActivity) this.activity;
                final ThemeLayoutHelper theme = activity.ui;
                final boolean activate = this.activate;
                final JSONObject quote = (JSONObject) this.data;
                // The message reads card and cost from the quote with optString, so a missing key
                // shows as an empty string instead of failing.
                theme.showAlertDialog(R.drawable.ic_payment, "تأكيد العملية", (activate ? "إضافة وتفعيل الكرت " : "تجديد الكرت ") + quote.optString("card") + " وخصم " + quote.optString("cost") + " د.ل من رصيدك؟", activate ? "تفعيل الآن" : "تجديد الآن", "رجوع",
                        new DealTask(activity, (String) this.input, quote, activate));
            }
            case 1 -> {
                final String confirmation = (String) this.input;
                final JSONObject quote = (JSONObject) this.data;
                final DealerActivity activity = (DealerActivity) this.activity;
                try {
                    // An operation already stored for this user is resumed instead of starting a new one.
                    final JSONObject existing = activity.session.getPayment(activity.dealerUserId());
                    if (existing != null) {
                        activity.verifySavedOperation(existing);
                        return;
                    }
                    // requestKey is a random UUID with its four hyphens removed, so 36 characters
                    // become 32 hex digits.
                    final JSONObject payload = new JSONObject().put("requestKey", UUID.randomUUID().toString().replace("-", "")).put("confirmation", confirmation);
                    final JSONObject receipt = new JSONObject().put("name", quote.optString("name")).put("packName", quote.optString("packName")).put("sale", quote.optString("sale")).put("newExpiry", quote.optString("newExpiry")).put("dealer", activity.dealerInfo.optString("name"));
                    // action is "activate" or "renew" according to the flag, and the record keeps
                    // the payload and receipt together under the user id and card.
                    final JSONObject record = new JSONObject().put("action", this.activate ? "activate" : "renew").put("userId", activity.dealerUserId()).put("card", quote.optString("card")).put("payload", payload).put("receipt", receipt);
                    // The record is saved before verifySavedOperation runs. A failure while building or
                    // saving it ends in the catch, so the operation never starts unsaved.
                    activity.session.savePayment(activity.dealerUserId(), record);
                    activity.verifySavedOperation(record);
                } catch (final Exception e) {
                    activity.showMessage("تعذر حفظ العملية بأمان؛ لم نبدأ الخصم.");
                }
            }
            default -> {
                final Context context = this.activity;
                final boolean activate = this.activate;
                final ExoPlayerImpl player = (ExoPlayerImpl) this.data;
                final PlayerId playerId = (PlayerId) this.input;
                final MediaMetricsManager manager = (MediaMetricsManager) context.getSystemService(Context.MEDIA_METRICS_SERVICE);
                // Without the system service no playback session is created, and the branch only
                // logs a warning.
                final MediaMetricsListener session = manager == null ? null : new MediaMetricsListener(context, manager.createPlaybackSession());
                if (session == null) {
                    Log.w("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    // Only when activate is set does the session also receive analytics events
                    // through the player's collector; getClass throws NullPointerException on a
                    // null player or collector.
                    if (activate) {
                        player.getClass();
                        final DefaultAnalyticsCollector collector = player.analyticsCollector;
                        collector.getClass();
                        collector.listeners.add(session);
                    }
                    final LogSessionId sessionId = session.playbackSession.getSessionId();
                    // The id is set under the PlayerId lock, and checkState requires it to still
                    // be LOG_SESSION_ID_NONE, so a second run for the same PlayerId throws
                    // IllegalStateException instead of replacing the first session.
                    synchronized (playerId) {
                        final PlayerId.LogSessionIdApi31 holder = playerId.logSessionIdApi31;
                        holder.getClass();
                        final LogSessionId previous = holder.logSessionId;
                        Assertions.checkState(previous.equals(LogSessionId.LOG_SESSION_ID_NONE));
                        holder.logSessionId = sessionId;
                    }
                }
            }
        }
    }
}
