/*
 * Loads images into views. Accepted URLs are served from a shared in-memory cache or queued as an
 * ActionRunnable on a single background thread, so downloads run one at a time.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    public static final java.util.HashMap cache = new HashMap();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(ImageView view, String url) {
        if (url == null) return;
        if (url.isEmpty()) return;
        // Only HTTPS images without user info from the trusted host are loaded.
        try {
            Uri uri = Uri.parse(url);
            String host = "";
            if (uri.getHost() != null) host = uri.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equals(uri.getScheme())) return;
            if (uri.getUserInfo() != null) return;
            // The host must equal the allowed domain or end with it after a dot, so a host that
            // only shares its last letters is rejected.
            if (!(host.equals("content.example") || host.endsWith(".content.example"))) return;
        } catch (Exception e) {
            return;
        }
        Bitmap bitmap;
        // The cache is shared across threads, so the read takes its lock.
        synchronized (cache) {
            bitmap = (Bitmap) cache.get(url);
        }
        if (bitmap != null) {
            view.setTag(url);
            view.setImageTintList(null);
            view.setImageBitmap(bitmap);
            return;
        }
        // Tagging the view with its URL records the latest request for that view, on a cache hit
        // as well as a miss.
        view.setTag(url);
        executor.execute(new ActionRunnable(url, 12, view));
    }
}
