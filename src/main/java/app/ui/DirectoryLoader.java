/*
 * Runnable that loads a directory of towers and dealers. Type 1 downloads and parses the page on
 * the calling thread, then posts to the UI thread either an ActionTask of type 6 with the parsed
 * data or a type 2 DirectoryLoader. Type 2, and any other type except 0 and 1, ends the loading
 * state and falls back to whatever entries the activity already holds. Type 0 closes the activity.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;

import java.util.Iterator;

import ly.lsat.subscriber.DirectoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.runtime.ActionTask;

public final class DirectoryLoader implements Runnable {
    public final int type;
    public final DirectoryActivity activity;

    public DirectoryLoader(final DirectoryActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final DirectoryActivity activity = this.activity;
        switch (this.type) {
            case 0 -> activity.finish();
            case 1 -> {
                final DirectoryActivity activity2 = this.activity;
                try {
                    // Blocking fetch with a 15 s timeout, a body capped at 1,048,576 bytes (1 MiB)
                    // and redirects not followed.
                    final Document document = Jsoup.connect("https://card.portal.example/directory.html")
                            .timeout(15000).maxBodySize(1_048_576).followRedirects(false).get();
                    final JSONObject snapshot = new JSONObject();
                    final JSONArray frequencies = new JSONArray();
                    final JSONArray dealers = new JSONArray();
                    final Iterator<Element> frequencyIterator = document.select("#frequencies details.result").iterator();
                    while (frequencyIterator.hasNext()) {
                        final Element tower = frequencyIterator.next();
                        final Element summary = tower.selectFirst("summary");
                        if (summary != null) {
                            final JSONArray details = new JSONArray();
                            // Each dt is paired with its next sibling only if that sibling is a
                            // dd, so a dt without one is dropped; a tower without a summary is
                            // skipped entirely.
                            final Iterator<Element> dtIterator = tower.select("dt").iterator();
                            while (dtIterator.hasNext()) {
                                final Element dt = dtIterator.next();
                                final Element dd = dt.nextElementSibling();
                                if (dd != null && dd.normalName().equals("dd")) {
                                    details.put(new JSONObject().put("label", dt.text()).put("value", dd.text()));
                                }
                            }
                            frequencies.put(new JSONObject().put("name", summary.text()).put("fields", details));
                        }
                    }
                    final Iterator<Element> dealerIterator = document.select("#dealers article.dealer-card").iterator();
                    while (dealerIterator.hasNext()) {
                        final Element dealer = dealerIterator.next();
                        final Element name = dealer.selectFirst("h3");
                        final Element area = dealer.selectFirst("p");
                        final Element phone = dealer.selectFirst("a[href^=tel:]");
                        // A dealer needs an h3 name to be kept; a missing area or tel link becomes
                        // an empty string.
                        if (name != null) {
                            // The phone number is the link target without its "tel:" prefix.
                            dealers.put(new JSONObject().put("name", name.text()).put("area", area == null ? "" : area.text()).put("phone", phone == null ? "" : phone.attr("href").substring(4)));
                        }
                    }
                    // An empty tower list or dealer list counts as a changed page: the exception
                    // lands in the catch, which reports failure like any network error.
                    if (frequencies.length() == 0 || dealers.length() == 0) {
                        throw new IllegalStateException("catalog_changed");
                    }
                    snapshot.put("towers", frequencies).put("dealers", dealers);
                    activity2.runOnUiThread(new ActionTask(activity2, snapshot, dealers, frequencies, 6));
                } catch (final Exception unused) {
                    // Every failure, including parsing and JSON errors, ends the load through the
                    // type 2 branch.
                    activity2.runOnUiThread(new DirectoryLoader(activity2, 2));
                }
            }
            default -> {
                // Skipped once the activity is finishing or destroyed, so a late failure post does
                // not touch the views of a closing activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Clearing loadStarted lets a new load begin. The hint then depends on whether
                    // earlier entries exist, telling the user either that loading failed or that a
                    // saved copy is shown.
                    activity.loadStarted = false;
                    ((ProgressBar) activity.pageViews.progressBar).setVisibility(View.GONE);
                    activity.hintText.setText(activity.entries.length() == 0 ? "تعذر تحميل الدليل. تحقق من الإنترنت ثم أعد المحاولة." : "نسخة محفوظة — تعذر التحديث الآن");
                    activity.renderResults();
                }
            }
        }
    }
}
