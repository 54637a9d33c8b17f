/*
 * Downloads the banner feed over HTTPS as a UTF-8 string with a size cap, and reduces a parsed
 * feed to at most eight displayable banners. fetchBanners only returns the raw body, and the
 * caller parses it into the JSONObject that filterBanners takes. filterBanners applies the title,
 * active-flag, date-window and link checks in that order. For banners whose action is url, it
 * relies on isAllowedUrl.
 */
package app.ui;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches and filters the banner feed.
 */
public abstract class Banners {
    public static JSONArray banners;
    public static long lastFetch = 0;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Any status other than 200 throws IllegalStateException, including redirects, because
     * redirects are not followed. The connection is disconnected on every exit path.
     */
    public static String fetchBanners() throws IOException {
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL("https://card.provider.example/mobile/banners.json?v=182")
                .openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("banners_unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size check runs before each write. The body may reach exactly 65536
                    // bytes, but one more byte aborts the read instead of truncating it.
                    if (output.size() + read > 65536) {
                        throw new IllegalStateException("banners_too_large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    public static JSONArray filterBanners(JSONObject data) {
        JSONArray filtered = new JSONArray();
        JSONArray all = data.optJSONArray("banners");
        if (all == null) return filtered;
        // For feed dates in the same yyyy-MM-dd pattern, string order matches calendar order. This
        // makes start and end inclusive bounds, and an empty bound leaves that side open.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The loop stops once eight banners are kept, so later valid entries are ignored. Array
        // items that are not objects are skipped.
        for (int i = 0; i < all.length() && filtered.length() < 8; i++) {
            JSONObject b = all.optJSONObject(i); if (b == null) continue;
            if (b.optString("title").trim().isEmpty() || !b.optBoolean("active", true)) continue;
            String start = b.optString("start"), end = b.optString("end");
            if (!start.isEmpty() && today.compareTo(start) < 0) continue;
            if (!end.isEmpty() && today.compareTo(end) > 0) continue;
            // A missing action counts as none, so only banners with action url need an allowed
            // link to be kept.
            if ("url".equals(b.optString("action", "none")) && !isAllowedUrl(b.optString("url"))) continue;
            filtered.put(b);
        }
        return filtered;
    }

    // Only https links without user info, to a fixed set of trusted hosts.
    public static boolean isAllowedUrl(String raw) {
        try {
            Uri u = Uri.parse(raw);
            // A missing host becomes an empty string, which matches no allowed host. Any exception
            // during parsing also yields false.
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equals(u.getScheme()) || u.getUserInfo() != null) return false;
            return host.equals("provider.example") || host.endsWith(".provider.example") || host.equals("wa.me")
                || host.equals("api.whatsapp.com") || host.equals("facebook.com")
                || host.endsWith(".facebook.com");
        } catch (Exception ignored) { return false; }
    }
}
