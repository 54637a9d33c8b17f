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
        // Only states 2, 3 and 4 change the views; any other value is ignored. State 4 shows
        // progressView again and passes the controller's own h() value to i().
        if (state == 3) {
            messageView.setText("البث المباشر");
            progressView.setVisibility(View.GONE);
        } else if (state == 2) {
            messageView.setText("جارٍ تحميل البث…");
        } else if (state == 4) {
            messageView.setText("انتهى البث. يمكنك إعادة المحاولة.");
            progressView.setVisibility(View.VISIBLE);
            retryController.showController();
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        String message;
        // Code 2004 whose cause is a U.u_2 with j equal to 401 takes its own path. It stops the
        // player and shows a dialog, then returns before the shared tail, so no retry is
        // scheduled.
        if (error.errorCode == 2007) {
            message = "البث تحوّل إلى خادم HTTP غير مسموح به. تواصل مع الإدارة.";
        } else if (error.errorCode == 2004
                && error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                && ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == 401) {
            messageView.setText(
                    "توقفت المشاهدة: تم فتح حسابك من جهاز آخر أو انتهت جلستك.");
            ExoPlayer player = activity.player;
            // The player can be null here, and then only the dialog is shown.
            if (player != null) {
                player.stop();
            }
            activity.ui.showMessageDialog(
                    "توقفت المشاهدة لأن حسابك فُتح على جهاز آخر أو انتهت جلستك.\n"
                            + "حسابك يعمل على جهاز واحد فقط في نفس الوقت.");
            return;
        } else {
            if (error.errorCode == 2004) {
                message = "خادم القناة رفض الطلب أو الرابط غير متاح.";
            } else if (error.errorCode == 4003 || error.errorCode == 4005) {
                message = "تعذر فك ترميز القناة على هذا الجهاز.";
            } else {
                message = "تعذر تشغيل البث. تحقق من الاتصال وأعد المحاولة.";
            }
        }
        // The code is appended in parentheses, e.g. a 4003 error ends with " (4003)".
        messageView.setText(message + " (" + error.errorCode + ")");
        progressView.setVisibility(View.VISIBLE);
        retryController.showController();
    }
}
