/*
 * Sends JSON requests over HTTPS to one fixed endpoint and keeps a list of saved accounts in an
 * encrypted preference store. postJson tags each request with its action name and reads a
 * size-capped reply. It turns a non-2xx status or a reply without ok=true into an ApiException.
 * The account methods share one JSON array wrapped under an items key. loadAccounts and
 * removeAccount are synchronized on the class, so the read-modify-write in removeAccount cannot
 * interleave with another load or remove.
 */
package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS client and encrypted local account storage.
 */
public abstract class ApiClient {
    private static final String URL = "https://www.portal.example/mobile-dealer.php";

    /**
     * data is copied through its string form, so adding the action field never changes the
     * caller's object. A null token sends no Authorization header.
     */
    public static JSONObject postJson(String action, JSONObject data, String token) throws IOException, JSONException, ApiException {
        JSONObject payload = data == null ? new JSONObject() : new JSONObject(data.toString());
        payload.put("action", action);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(URL).openConnection();
        conn.setConnectTimeout(12_000);
        conn.setReadTimeout(20_000);
        // Redirects are not followed. A 3xx reply is read as it is and then fails, either when
        // parsed as JSON or on the 2xx status check.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream. When there is none,
            // the call fails with that status and a generic message.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) throw new ApiException(status, "تعذر الاتصال بالخدمة.", false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = is) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The body is capped at 1 MiB (1,048,576 bytes). The check runs before each
                    // write, so a reply of 1,048,577 bytes throws instead of being parsed.
                    if (buffer.size() + read > 1024 * 1024) throw new ApiException(0, "استجابة غير متوقعة.", false);
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject response = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // A failure keeps the server's message when one is present, plus its safeToDiscard
            // flag, which defaults to false.
            if (status < 200 || status >= 300 || !response.optBoolean("ok")) {
                throw new ApiException(
                        status,
                        response.optString("message", "تعذر إكمال العملية."),
                        response.optBoolean("safeToDiscard", false));
            }
            return response;
        } finally {
            conn.disconnect();
        }
    }

    public static String accountKey(long id, boolean dealer) {
        // For example, accountKey(42, true) gives dealer_42 and accountKey(42, false) gives
        // subscriber_42.
        return (dealer ? "dealer_" : "subscriber_") + id;
    }

    public static synchronized JSONArray loadAccounts(Context context) {
        try {
            EncryptedSessionStore store = new EncryptedSessionStore(
                    context,
                    "subscriber_accounts",
                    "lebda.subscriber.accounts.v1");
            JSONObject wrapped = store.getJson("accounts");
            JSONArray accounts = wrapped == null ? null : wrapped.optJSONArray("items");
            return accounts == null ? new JSONArray() : accounts;
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    public static synchronized JSONObject removeAccount(Context context, long subscriberId) {
        JSONArray accounts = loadAccounts(context);
        JSONArray remaining = new JSONArray();
        JSONObject removed = null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null) continue;
            // Only the first entry with a matching id is removed, and a later duplicate stays.
            // optLong returns 0 for a missing id, so subscriberId 0 matches the first entry that
            // has none. Entries that are not JSON objects are left out of what gets saved.
            if (removed == null && account.optLong("id") == subscriberId) removed = account;
            else remaining.put(account);
        }
        // Nothing matched (or the list could not be read): the stored list is left as it is.
        if (removed == null) return null;
        try {
            saveAccounts(context, remaining);
        } catch (Exception exception) {
            // A failed save returns null as well, the same result as no match.
            return null;
        }
        return removed;
    }

    public static void saveAccounts(Context context, JSONArray accounts) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // An empty list is not written to the encrypted store. Instead, the json_accounts entry in
        // the same preferences file is removed.
        if (accounts.length() == 0) {
            context.getSharedPreferences("subscriber_accounts", Context.MODE_PRIVATE)
                    .edit()
                    .remove("json_accounts")
                    .commit();
            return;
        }
        EncryptedSessionStore store = new EncryptedSessionStore(
                context,
                "subscriber_accounts",
                "lebda.subscriber.accounts.v1");
        // Wrapping the list under items matches what loadAccounts reads back.
        store.saveJson("accounts", new JSONObject().put("items", accounts));
    }
}
