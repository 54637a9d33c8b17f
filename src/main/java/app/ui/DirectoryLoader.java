package app.ui;

import android.widget.ProgressBar;

import java.util.Iterator;

import ly.lsat.subscriber.DirectoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.runtime.ActionTask;

/**
 * Type 0 closes the activity. Type 1 fetches and parses the directory page on the calling thread.
 * Other types handle a failed load on the UI thread.
 */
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
                final int zeroCode = DirectoryActivity.ZERO_CODE;
                final DirectoryActivity activity2 = this.activity;
                try {
                    final M3.f_2 connection = T1.w_2.a();
                    final M3.d_2 request = connection.a;
                    request.f = 15000;
                    request.g = 1048576;
                    request.h = false;
                    final O3.l_2 document = connection.a();
                    final JSONObject snapshot = new JSONObject();
                    final JSONArray frequencies = new JSONArray();
                    final JSONArray dealers = new JSONArray();
                    final Iterator<O3.l_2> frequencyIterator = document.M("#frequencies details.result").iterator();
                    while (frequencyIterator.hasNext()) {
                        final O3.l_2 tower = frequencyIterator.next();
                        final O3.l_2 summary = tower.N("summary");
                        // Towers without a summary are dropped. A dt is kept only when its paired
                        // element is a dd, so unmatched labels are skipped.
                        if (summary != null) {
                            final JSONArray details = new JSONArray();
                            final Iterator<O3.l_2> dtIterator = tower.M("dt").iterator();
                            while (dtIterator.hasNext()) {
                                final O3.l_2 dt = dtIterator.next();
                                final O3.l_2 dd = dt.J();
                                if (dd != null && dd.j.g.equals("dd")) {
                                    details.put(new JSONObject().put("label", dt.P()).put("value", dd.P()));
                                }
                            }
                            frequencies.put(new JSONObject().put("name", summary.P()).put("fields", details));
                        }
                    }
                    final Iterator<O3.l_2> dealerIterator = document.M("#dealers article.dealer-card").iterator();
                    while (dealerIterator.hasNext()) {
                        final O3.l_2 dealer = dealerIterator.next();
                        final O3.l_2 name = dealer.N("h3");
                        final O3.l_2 area = dealer.N("p");
                        final O3.q_2 phone = dealer.N("a[href^=tel:]");
                        // Dealers without a name heading are skipped. A missing area or phone
                        // becomes an empty string.
                        if (name != null) {
                            // The phone number is the link target without its "tel:" prefix.
                            dealers.put(new JSONObject().put("name", name.P()).put("area", area == null ? "" : area.P()).put("phone", phone == null ? "" : phone.c("href").substring(4)));
                        }
                    }
                    // Either list coming out empty counts as a changed page. The failure path runs
                    // instead of passing an empty snapshot to the UI.
                    if (frequencies.length() == 0 || dealers.length() == 0) {
                        throw new IllegalStateException("catalog_changed");
                    }
                    snapshot.put("towers", frequencies).put("dealers", dealers);
                    activity2.runOnUiThread(new ActionTask(activity2, snapshot, dealers, frequencies, 6));
                } catch (final Exception unused) {
                    activity2.runOnUiThread(new DirectoryLoader(activity2, 2));
                }
            }
            default -> {
                final int zeroCode = DirectoryActivity.ZERO_CODE;
                // Nothing happens once the activity is closing. The hint says loading failed when
                // no entries are stored; otherwise it says a saved copy is shown.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.loadStarted = false;
                    ((ProgressBar) activity.pageViews.second).setVisibility(8);
                    activity.hintText.setText(activity.entries.length() == 0 ? "تعذر تحميل الدليل. تحقق من الإنترنت ثم أعد المحاولة." : "نسخة محفوظة — تعذر التحديث الآن");
                    activity.renderResults();
                }
            }
        }
    }
}
