/*
 * Runs on the dealer screen after a failed request: it ends the busy state, moves the user to the
 * right screen and shows a message. An ApiException with status 401 on any action but login clears
 * the stored token and shows login. A renew or activate failure shows home when dealer info is
 * loaded, and for a retryable ApiException clears the recorded payment first. Other errors get a
 * fixed connection-failure message.
 */
package app.ui;

import android.view.View;

import ly.lsat.subscriber.DealerActivity;

public final class ErrorHandler implements Runnable {
  public final DealerActivity activity;
  public final Exception error;
  public final String action;
  public final long startTime;

  public ErrorHandler(
      DealerActivity activity,
      Exception error,
      String action,
      long startTime) {
    this.activity = activity;
    this.error = error;
    this.action = action;
    this.startTime = startTime;
  }

  public final void run() {
    long startTime = this.startTime;

    DealerActivity dealer = this.activity;

    // All UI work is skipped once the activity is finishing or destroyed, since the request can
    // end after the screen is gone.
    if (dealer.isFinishing() || dealer.isDestroyed()) {
      return;
    }

    dealer.busy = false;
    dealer.progress.setVisibility(View.GONE);

    Throwable error = this.error;
    boolean apiError = error instanceof ApiException;

    String action = this.action;

    if (apiError) {
      ApiException apiException = (ApiException) error;

      int code = apiException.code;

      boolean highImpactAction =
          action.equals("renew") || action.equals("activate");

      if (highImpactAction && apiException.retryable) {
        try {
          // A failure to clear is ignored so the routing and message below still happen.
          dealer.session.clearPayment(startTime);
        } catch (Exception ignored) {
        }
      }

      if (code == 401 && !action.equals("login")) {
        dealer.session.clearToken();
        dealer.showLogin();
      } else if (highImpactAction && dealer.dealerInfo != null) {
        dealer.showHome();
      }
    } else {
      if (action.equals("renew") || action.equals("activate")) {
        if (dealer.dealerInfo != null) {
          dealer.showHome();
        }
      }
    }

    String message =
        apiError
            ? error.getMessage()
            : "تعذر الاتصال. إن بدأت عملية تجديد، استخدم التحقق من نتيجتها قبل المحاولة مجددًا.";

    dealer.showMessage(message);
  }
}
