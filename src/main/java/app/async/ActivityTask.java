/*
 * Runs one of three jobs picked by mode: an upload step for an Uploader, or delivery of a JSON
 * response or an error to a MainActivity. The upload step queues an ActionWrapper on the
 * Uploader's executor, then attempts the entry at once when the network is connected or queues a
 * RetryTask otherwise. A QueueException passes the entry to the Uploader's choice instead. Both
 * activity jobs drop results that belong to an older generation, clear busy and hide the progress
 * bar before acting. The error job also handles payment failures and 401 session loss, which can
 * restore another stored session or return to login.
 */
package app.async;

import app.form.ActionWrapper;

import tasks.RetryTask;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.util.Objects;

import ly.lsat.subscriber.MainActivity;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

import org.json.JSONObject;

import app.ui.ResponseCallback;
import app.ui.ServiceException;

import store.ExecutorRunner;
import store.SessionToken;

import execution.EventExecutor;
import execution.QueueException;

public final class ActivityTask implements Runnable {
    /**
     * Picks the branch in run; owner, data and callback are cast to different types in each
     * branch, so they must match the constructor that set this mode.
     */
    public final int mode;   // 0 = Uploader worker, 1 = response, other = error
    public final int requestId;
    public final Object owner;
    public final Object data;
    public final Object callback;

    // Uploader worker
    public ActivityTask(Uploader owner, TransportContext data, int requestId, Runnable callback) {
        this.mode = 0;
        this.owner = owner;
        this.data = data;
        this.requestId = requestId;
        this.callback = callback;
    }

    // MainActivity UI result
    public ActivityTask(MainActivity owner, int requestId, Object data, Object callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.requestId = requestId;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: { // Uploader worker
                TransportContext sr = (TransportContext) data;
                Runnable finishCallback = (Runnable) callback;
                Uploader action = (Uploader) owner;

                EventExecutor exec = action.executor;
                try {
                    SessionToken token = action.token;
                    // A missing token throws NullPointerException before anything is queued; that
                    // is not a QueueException, so it escapes the catch, though the finally block
                    // still runs.
                    Objects.requireNonNull(token);
                    ActionWrapper wrapper = new ActionWrapper(26, token);
                    ((ExecutorRunner) exec).execute(wrapper);
                    ConnectivityManager cm = (ConnectivityManager) action.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Null network info counts as offline, so the entry goes to a RetryTask on the
                    // same executor instead of being attempted now.
                    if (ni != null && ni.isConnected()) {
                        action.attempt(sr, requestId);
                    } else {
                        RetryTask retrySimulator = new RetryTask(action, sr, requestId);
                        ((ExecutorRunner) exec).execute(retrySimulator);
                    }
                } catch (QueueException e) {
                    // On a queue failure the entry is handed to choice with the next request id,
                    // so 7 becomes 8, and the flag false.
                    action.choice.choose(sr, requestId + 1, false);
                } finally {
                    // Runs on success, on queue failure and on any other exception, so the caller
                    // is always signalled that this step ended.
                    finishCallback.run();
                }
                break;
            }

            case 1: { // MainActivity response
                ResponseCallback access = (ResponseCallback) data;
                JSONObject response = (JSONObject) callback;
                MainActivity activity = (MainActivity) owner;
                // Ignores results for a closing activity or an outdated request, so requestId 3 is
                // dropped once generation is 4; busy and the progress bar are then left as they
                // were.
                if (activity.isFinishing() || activity.isDestroyed() || requestId != activity.generation) return;
                activity.busy = false;
                activity.progressBar.setVisibility(View.GONE);
                try {
                    access.onResponse(response);
                } catch (Exception e) {
                    activity.showError("تعذر عرض البيانات. حاول تحديث الصفحة.");
                }
                break;
            }

            default: { // MainActivity error
                MainActivity activity = (MainActivity) owner;
                if (activity.isFinishing() || activity.isDestroyed() || requestId != activity.generation) return;
                activity.busy = false;
                activity.progressBar.setVisibility(View.GONE);
                String title = (String) data;
                Exception e = (Exception) callback;
                String message;
                // Only buy and redeem failures that are ServiceExceptions get payment handling;
                // title must be non-null because equals is called on it.
                if ((title.equals("buy") || title.equals("redeem")) && e instanceof ServiceException) {
                    // On 403, 409 or 422 invalidate the subscriber's entry in the session
                    int code = ((ServiceException) e).code;
                    if (code == 403 || code == 409 || code == 422) {
                        try { activity.session.clearPayment(activity.subscriberId()); } catch (Exception ignored) {}
                    }
                    // Anything but 401 with loaded account data goes back to the wallet
                    if (code != 401 && activity.accountData != null) { activity.section = "wallet"; activity.renderSection(); }
                }
                // A 401 outside login clears the session and all notifications
                if (e instanceof ServiceException && ((ServiceException) e).code == 401 && !title.equals("login")) {
                    activity.session.clearToken();
                    activity.getSystemService(NotificationManager.class).cancelAll();
                    // When another stored session can be restored, generation is bumped so that
                    // pending results of the old session fail the check above. The UI then
                    // restarts from home, and the message depends on whether detail is
                    // session_replaced.
                    if (activity.restoreStoredSession()) {
                        activity.generation++;
                        activity.accountData = null;
                        activity.section = "home";
                        activity.showSplash();
                        activity.bootstrap();
                        String reason = "session_replaced".equals(((ServiceException) e).detail)
                                ? "تم فتح أحد كروتك من جهاز آخر، فأُغلق هنا. يمكنك إضافته من جديد."
                                : "انتهت جلسة أحد كروتك. يمكنك إضافته من جديد من «إضافة كرت آخر».";
                        activity.showError(reason);
                        return;
                    }
                    // Session taken over by another device: show login with an explanation
                    if ("session_replaced".equals(((ServiceException) e).detail)) {
                        activity.biometricPrompted = true;
                        activity.showLogin();
                        activity.showError(
                                "تم فتح حسابك من جهاز آخر.\n"
                                        + "حسابك يعمل على جهاز واحد فقط في نفس الوقت، "
                                        + "وإذا دخلت من هنا \u0633\u064a\u064f\u0633\u062c\u064e\u0651\u0644 خروج الجهاز الآخر.");
                        return;
                    }
                    // Any other 401 shows login, then falls through, so the ServiceException
                    // message is shown as well.
                    activity.showLogin();
                }
                // ServiceException messages are shown as they are; any other exception gets a
                // fixed connectivity message.
                if (e instanceof ServiceException) {
                    message = e.getMessage();
                } else {
                    message = "تعذر الاتصال. تأكد من الإنترنت وحاول مجددًا.";
                }
                activity.showError(message);
                break;
            }
        }
    }
}
