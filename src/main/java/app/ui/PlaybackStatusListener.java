package app.ui;

import android.view.View;
import android.widget.TextView;

import ly.lsat.subscriber.ChannelsActivity;

public final class PlaybackStatusListener implements P.N_2 {
    public final ChannelsActivity activity;
    public final TextView messageView;
    public final TextView progressView;
    public final Z0.F retryController;

    public PlaybackStatusListener(
            ChannelsActivity activity,
            TextView messageView,
            TextView progressView,
            Z0.F retryController) {
        this.activity = activity;
        this.messageView = messageView;
        this.progressView = progressView;
        this.retryController = retryController;
    }

    @Override
    public final void d(int state) {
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
            retryController.i(retryController.h());
        }
    }

    @Override
    public final void e(P.J_2 error) {
        String message;
        // Code 2004 whose cause is a U.u_2 with j equal to 401 takes its own path. It stops the
        // player and shows a dialog, then returns before the shared tail, so no retry is
        // scheduled.
        if (error.g == 2007) {
            message = "البث تحوّل إلى خادم HTTP غير مسموح به. تواصل مع الإدارة.";
        } else if (error.g == 2004
                && error.getCause() instanceof U.u_2
                && ((U.u_2) error.getCause()).j == 401) {
            messageView.setText(
                    "توقفت المشاهدة: تم فتح حسابك من جهاز آخر أو انتهت جلستك.");
            X.E_2 player = activity.player;
            // The player can be null here, and then only the dialog is shown.
            if (player != null) {
                player.X();
                player.S(null);
                Object defaultValue = R.c.b;
                d2.Q_2 emptyList = d2.Q_2.k;
                long stateValue = player.l0.s;
                player.e0 = new R.c(emptyList);
            }
            activity.ui.showMessageDialog(
                    "توقفت المشاهدة لأن حسابك فُتح على جهاز آخر أو انتهت جلستك.\n"
                            + "حسابك يعمل على جهاز واحد فقط في نفس الوقت.");
            return;
        } else {
            if (error.g == 2004) {
                message = "خادم القناة رفض الطلب أو الرابط غير متاح.";
            } else if (error.g == 4003 || error.g == 4005) {
                message = "تعذر فك ترميز القناة على هذا الجهاز.";
            } else {
                message = "تعذر تشغيل البث. تحقق من الاتصال وأعد المحاولة.";
            }
        }
        // The code is appended in parentheses, e.g. a 4003 error ends with " (4003)".
        messageView.setText(message + " (" + error.g + ")");
        progressView.setVisibility(View.VISIBLE);
        retryController.i(retryController.h());
    }
}
