/*
 * Logs out on the server with the given auth token, ignoring every failure. Mode 0 first fetches
 * the Firebase messaging token, waiting at most 10 seconds, and unregisters it before calling
 * logout through ApiClient. Any other mode only calls logout through ApiUtils.callApi.
 */
package app.ui;

import com.google.android.gms.tasks.Tasks;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public final class LogoutTask implements Runnable {
  public final int mode;
  public final String authToken;

  public LogoutTask(int mode, String authToken) {
    this.mode = mode;
    this.authToken = authToken;
  }

  public final void run() {
    String token = this.authToken;
    String deviceToken;

    switch (mode) {
      case 0:

        try {
          FirebaseMessaging messaging = FirebaseMessaging.getInstance();

          // Tasks.await blocks and is not allowed on the main thread, so this task must run on a
          // background thread.
          deviceToken =
              (String)
                  Tasks.await(
                      messaging.getToken(),
                      10L, TimeUnit.SECONDS);

          ApiClient.postJson(
              "device-unregister",
              new JSONObject().put("token", deviceToken),
              token);
        } catch (Exception ignored) {
          // Server-side cleanup is best-effort during logout.
        }

        // A separate try means logout is still sent when getting or unregistering the device token
        // fails.
        try {
          ApiClient.postJson("logout", new JSONObject(), token);
        } catch (Exception ignored) {
        }
        break;

      default:

        try {
          ApiUtils.callApi("logout", new JSONObject(), token);
        } catch (Exception ignored) {
        }
    }
  }
}
