/*
 * Searchable directory screen that shows either dealers or towers, depending on whether the
 * "section" intent extra equals "dealers". onCreate builds the page, fills entries from a JSON
 * catalog cached in the activity's preferences, renders it at once, and then starts a
 * DirectoryLoader task on the single-thread executor. renderResults rebuilds the whole card list
 * from entries on every call, keeping only entries whose normalized JSON text contains the
 * normalized query. The public fields are the state renderResults reads, and the loader, text
 * watcher and refresh listener all receive this activity.
 */
package ly.lsat.subscriber;

import action.DialogRunnable;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.form.InputField;
import app.form.RefreshListener;

import text.TextWatcherAdapter;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import page.PageSheet;

import app.ui.ActionRunnable;
import app.ui.DirectoryLoader;
import app.ui.ThemeLayoutHelper;

public final class DirectoryActivity extends Activity {
    /**
     * One worker thread, so directory loads run in order and never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean dealersMode;
    public PageSheet pageViews;
    public ThemeLayoutHelper ui;
    public InputField searchField;
    public LinearLayout listLayout;
    public TextView countText;
    public TextView hintText;
    /**
     * Never null after onCreate. A missing array in the catalog is replaced by an empty one.
     */
    public JSONArray entries = new JSONArray();
    /**
     * Set just before the background load starts. While true, renderResults shows no empty-state
     * view.
     */
    public boolean loadStarted;

    /** Lower-cases, strips Arabic diacritics and tatweel, and folds letter variants so searches match loosely. */
    public static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT)
            .replaceAll("[\\u064B-\\u065F\\u0670\u0640]", "")
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي').replace('ة', 'ه');
    }

    public final void renderResults() {
        // Cards are rebuilt from scratch each time, so removed or filtered entries never linger.
        listLayout.removeAllViews();
        // A blank query normalizes to "" and contains("") is true, so every entry is shown.
        String query = normalize(searchField.text().trim());
        int shown = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Matches against the entry's whole JSON text, so a hit in any field, not just the
            // name, counts. Null array items are skipped.
            if (entry == null || !normalize(entry.toString()).contains(query)) continue;
            shown++;
            LinearLayout card = ui.addCard(listLayout, 12);
            TextView name = ui.createTextView(entry.optString("name"), 18f, ThemeLayoutHelper.textColor, true);
            card.addView(name);
            if (dealersMode) {
                ui.addHintText(card, entry.optString("area"));
                String phone = entry.optString("phone");
                // Only strings of 5 to 20 digits, plus signs, spaces and hyphens get a call
                // button. For example, "0 123" qualifies, while an empty phone shows the
                // unavailable hint.
                if (phone.matches("[+0-9 -]{5,20}")) ui.addSecondaryButton(card, "اتصال  •  " + phone, R.drawable.ic_phone, new ActionRunnable(this, 9, phone));
                else ui.addHintText(card, "رقم الهاتف غير متوفر");
            } else {
                // Towers carry a list of label/value pairs. An entry without "fields" shows only
                // its name.
                JSONArray details = entry.optJSONArray("fields");
                if (details != null) for (int j = 0; j < details.length(); j++) {
                    JSONObject detail = details.optJSONObject(j);
                    if (detail == null) continue;
                    TextView line = ui.createTextView(detail.optString("label") + "  •  " + detail.optString("value"), 16f, ThemeLayoutHelper.textColor, false);
                    line.setTextIsSelectable(true);
                    card.addView(line, ui.createTopMarginParams(8));
                }
            }
        }
        // The count is of shown cards after filtering, not the total number of entries.
        countText.setText(shown + (dealersMode ? " نقطة بيع" : " برج"));
        // The title and hint depend on whether there is no data at all (retry by pulling) or the
        // filter just matched nothing.
        if (shown == 0 && !loadStarted) ui.addEmptyState(listLayout, R.drawable.ic_search, entries.length() == 0 ? "الدليل غير متاح الآن" : "لا توجد نتائج", entries.length() == 0 ? "اسحب الصفحة للأسفل لإعادة المحاولة." : "جرّب اسم منطقة أو كلمة أخرى.");
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new ThemeLayoutHelper(this);
        ui.applySystemBars(false);
        // Constant-first equals means a missing extra gives towers mode instead of throwing.
        dealersMode = "dealers".equals(getIntent().getStringExtra("section"));
        pageViews = ui.createSheet(dealersMode ? "الموزعون ونقاط البيع" : "الأبراج والترددات", "دليل لبدة", R.drawable.ic_arrow_back, new DirectoryLoader(this, 0), false);
        ui.addHintText((LinearLayout) pageViews.content, dealersMode ? "ابحث عن نقطة بيع بالاسم أو المنطقة." : "ابحث عن برج منطقتك لعرض إعدادات الاستقبال.");
        searchField = ui.addInputField((LinearLayout) pageViews.content, "البحث", dealersMode ? "اسم الموزع أو المنطقة" : "اسم البرج أو التردد", InputType.TYPE_CLASS_TEXT, R.drawable.ic_search, false);
        countText = ui.createTextView("", 13f, ThemeLayoutHelper.primaryColor, true);
        ((LinearLayout) pageViews.content).addView(countText, ui.createTopMarginParams(16));
        hintText = ui.createTextView("جارٍ تحديث الدليل…", 12f, ThemeLayoutHelper.mutedTextColor, false);
        ((LinearLayout) pageViews.content).addView(hintText, ui.createTopMarginParams(4));
        listLayout = ui.createVerticalLayout();
        ((LinearLayout) pageViews.content).addView(listLayout, ui.createTopMarginParams(4));
        SwipeRefreshLayout refresh = ui.wrapWithRefresh(pageViews, new DialogRunnable(4));
        refresh.setOnRefreshListener(new RefreshListener(this, 13, refresh));
        ((EditText)searchField.editText).addTextChangedListener(new TextWatcherAdapter(1, this));
        setContentView((LinearLayout) pageViews.root);
        // A malformed cached string is ignored and leaves entries as the initial empty array. A
        // valid one without the mode's key yields null.
        try { entries = new JSONObject(getPreferences(MODE_PRIVATE).getString("catalog", "{}")).optJSONArray(dealersMode ? "dealers" : "towers"); } catch (Exception ignored) {}
        if (entries == null) entries = new JSONArray();
        // Cached data is shown before the network load, so the list appears immediately when a
        // catalog was saved earlier.
        renderResults();
        // The flag keeps onCreate from starting a second load for this instance.
        if (!loadStarted) {
            loadStarted = true;
            ((ProgressBar)pageViews.progressBar).setVisibility(View.VISIBLE);
            executor.execute(new DirectoryLoader(this, 1));
        }
    }

    @Override public final void onDestroy() {
        // Interrupts an in-flight load and discards queued ones when the screen goes away.
        executor.shutdownNow();
        super.onDestroy();
    }
}
