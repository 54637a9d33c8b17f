package app.form;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.Banners;
import ly.lsat.subscriber.MainActivity;

/**
 * Work handed to another thread, by id. 29 refreshes the banner feed on Banners.executor: owner is
 * the MainActivity, payload the PromoCardsConsumer that shows the result. 13 is the audio sink's
 * track-released notice (ActionTask kind 0), which nothing in the app listens to.
 */
public final class DeferredAction implements Runnable {
    public final Object owner;
    public final int id;
    public final Object payload;

    public DeferredAction(Object owner, int id, Object payload) {
        this.owner = owner;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (id) {
            case 29: {
                MainActivity activity = (MainActivity) owner;
                // Any failure keeps the banners already shown and the stored feed.
                try {
                    String body = Banners.fetchBanners();
                    JSONObject feed = new JSONObject(body);
                    // Stored unfiltered, so the dates are checked again on the next start.
                    activity.getSharedPreferences("banners", Context.MODE_PRIVATE)
                            .edit()
                            .putString("feed", body)
                            .apply();
                    JSONArray filtered = Banners.filterBanners(feed);
                    activity.runOnUiThread(new ActionRunnable(activity, filtered, payload, 5));
                } catch (Exception ignored) {
                }
                return;
            }
            default:
                return;
        }
    }
}
