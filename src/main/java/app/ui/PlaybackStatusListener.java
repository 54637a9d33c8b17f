/*
 * Player listener that reflects playback state and errors in a status text view, a progress view
 * and a player view's controller. Each error gets a message chosen by its error code, with the
 * numeric code appended. The progress view and the controller are then shown so the user can
 * retry. The 401 path uses the activity's player and the activity's ui dialog instead.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import ly.lsat.subscriber.ChannelsActivity;

public final class PlaybackStatusListener implements Player.Listener {
    public final ChannelsActivity activity;
    public final TextView messageView;
    public final TextView progressView;
    public final PlayerView retryController;

    public PlaybackStatusListener(
            ChannelsActivity activity,
            TextView messageView,
            TextView progressView,
            PlayerView retryController) {
        this.activity = activity;
        this.messageView = messageView;
        this.progressView = progressView;
        this.retryController = retryController;
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Only buffering, ready and ended change the views; any other state is ignored. Ended
        // shows progressView again and shows the controller.
        if (state == Player.STATE_READY) {
            // Ready hides progressView. Buffering changes only the text and leaves progressView's
            // visibility as it was.
            messageView.setText("البث المباشر");
            progressView.setVisibility(View.GONE);
        } else if (state == Player.STATE_BUFFERING) {
            messageView.setText("جارٍ تحميل البث…");
        } else if (state == Player.STATE_ENDED) {
            messageView.setText("انتهى البث. يمكنك إعادة المحاولة.");
            progressView.setVisibility(View.VISIBLE);
            retryController.showController();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        String message;
        // A bad HTTP status whose cause is a 401 response takes its own path. It stops the
        // player and shows a dialog, then returns before the shared tail, so no retry is
        // scheduled.
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED) {
            // The cleartext case is tested first, so it takes priority over every later code test.
            message = "البث تحوّل إلى خادم HTTP غير مسموح به. تواصل مع الإدارة.";
        } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                && error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                && ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == 401) {
            messageView.setText(
                    "توقفت المشاهدة: تم فتح حسابك من جهاز آخر أو انتهت جلستك.");
            ExoPlayer player = activity.player;
            // The activity's player may be null, in which case stop is skipped but the text and
            // dialog are still shown.
            if (player != null) {
                player.stop();
            }
            activity.ui.showMessageDialog(
                    "توقفت المشاهدة لأن حسابك فُتح على جهاز آخر أو انتهت جلستك.\n"
                            + "حسابك يعمل على جهاز واحد فقط في نفس الوقت.");
            return;
        } else {
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                message = "خادم القناة رفض الطلب أو الرابط غير متاح.";
            } else if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
                message = "تعذر فك ترميز القناة على هذا الجهاز.";
            } else {
                message = "تعذر تشغيل البث. تحقق من الاتصال وأعد المحاولة.";
            }
        }
        // Appends the code in parentheses, so a decoding failure shows its message followed by its
        // numeric errorCode.
        messageView.setText(message + " (" + error.errorCode + ")");
        progressView.setVisibility(View.VISIBLE);
        retryController.showController();
    }
}
