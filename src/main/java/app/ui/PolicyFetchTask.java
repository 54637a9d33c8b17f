/*
 * Kind 0 fetches an update policy over HTTPS, parses it, and posts the outcome to
 * UpdateResultRunnable on the UI thread. On any exception it falls back to the policy cached in
 * the app_update preferences. ok becomes true only when both the fetch and the parse succeed.
 * UpdateResultRunnable writes the JSON to the cache only in that case, so only a freshly fetched
 * policy replaces the cache. Every other kind calls LinkOpener.proceed with the callback.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import ly.lsat.subscriber.MainActivity;

import org.json.JSONObject;

import app.form.PolicyInfo;
import update.LinkOpener;

public final class PolicyFetchTask implements Runnable {
    public final LinkOpener host;
    public final MainTask callback;
    public final int kind;

    public PolicyFetchTask(LinkOpener host, MainTask callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LinkOpener host = this.host;
                MainActivity activity = (MainActivity) host.activity;
                JSONObject json = null;
                PolicyInfo policy = null;
                boolean ok = false;
                try {
                    HttpsURLConnection connection =
                            (HttpsURLConnection) new URL("https://portal.example/mobile/update.php").openConnection();
                    // Eight-second connect and read timeouts limit how long the fetch can block.
                    // Redirects are not followed, so a 3xx reply fails the status check and takes
                    // the fallback.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(false);
                    try {
                        if (connection.getResponseCode() != 200) {
                            throw new IllegalStateException("policy_unavailable");
                        }
                        try (InputStream input = connection.getInputStream()) {
                            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = input.read(buffer)) != -1) {
                                    // The size is checked before each write, so the body may be at
                                    // most 16384 bytes; one byte more throws and leads to the
                                    // cached fallback.
                                    if (stream.size() + length > 16384) {
                                        throw new IllegalStateException("policy_too_large");
                                    }
                                    stream.write(buffer, 0, length);
                                }
                                // The body is decoded as UTF-8; malformed JSON throws here and
                                // also falls back.
                                json = new JSONObject(stream.toString(StandardCharsets.UTF_8.name()));
                            }
                        }
                        policy = LinkOpener.parsePolicy(json);
                        ok = true;
                    } finally {
                        // disconnect runs whether reading succeeded or failed.
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                    // fall back to the last stored policy
                    try {
                        // Reads the stored policy string, defaulting to an empty JSON object when
                        // none was saved. If this fails too, json and policy keep whatever they
                        // held before, possibly null, and ok stays false.
                        json = new JSONObject(activity.getSharedPreferences("app_update", 0).getString("policy", "{}"));
                        policy = LinkOpener.parsePolicy(json);
                    } catch (Exception ignoredToo) {
                    }
                }
                // The result is posted on both the success path and the fallback path, so the UI
                // side gets to clear its fetching flag either way.
                activity.runOnUiThread(new UpdateResultRunnable(host, ok, json, policy, this.callback));
                return;
            }

            default: {
                MainTask callback = this.callback;
                this.host.proceed(callback);
                return;
            }
        }
    }
}
