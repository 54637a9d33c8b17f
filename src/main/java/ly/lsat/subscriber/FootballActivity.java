/*
 * Shows the current day's football matches as cards, with every time rendered in the
 * Africa/Tripoli zone. onCreate builds the sheet, search field, count and status lines and a
 * skeleton loader. It then shows a copy saved in the activity's preferences, but only if that
 * copy's date is today. onResume calls fetchFixtures, which hands the request to a single
 * background thread. showFixtures takes a response object, stores its matches array in the shared
 * matches field and calls renderMatches, which rebuilds the cards from that field and the current
 * search text. Pending refreshRunnable posts are removed on pause and destroy.
 */
package ly.lsat.subscriber;

import page.PageSheet;

import app.form.InputField;
import app.form.RefreshListener;

import action.DialogRunnable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import text.TextWatcherAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.ThemeLayoutHelper;
import app.ui.FootballUpdater;
import app.ui.ActionRunnable;
import app.ui.EncryptedSessionStore;

/**
 * شاشة مباريات اليوم بتوقيت ليبيا. تعرض المباريات كما تصل في الاستجابة،
 * بلا ترتيب محلي إضافي.
 */
public final class FootballActivity extends Activity {
    /**
     * Single worker thread, so fetch tasks run one at a time off the main thread; onDestroy shuts
     * it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; this class uses it only to cancel pending refreshRunnable posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final FootballUpdater refreshRunnable = new FootballUpdater(this,1);

    public ThemeLayoutHelper viewFactory;
    public PageSheet screenViews;

    public TextView statusView;
    public TextView countView;
    public LinearLayout matchesContainer;
    public InputField searchBar;
    /**
     * Starts empty so renderMatches can run before any data arrives; showFixtures replaces it and
     * never leaves it null.
     */
    public JSONArray matches = new JSONArray();
    public boolean isResumed;
    /**
     * Set to true by fetchFixtures before the task is queued; while it is true, further
     * fetchFixtures calls return at once.
     */
    public boolean fetchInProgress;
    /**
     * Upper bound on the number of cards drawn; matching matches beyond it are still counted in
     * total.
     */
    public int maxDisplayed = 60;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        viewFactory = new ThemeLayoutHelper(this);
viewFactory.applySystemBars(false);

screenViews = viewFactory.createSheet(
        "مباريات اليوم",
        "بتوقيت ليبيا",
        R.drawable.ic_arrow_back,
        new FootballUpdater(this,0),
        false
);

viewFactory.addHintText(
        (LinearLayout) screenViews.content,
        "أهم 20 مباراة • مرتبة حسب وقت البداية بتوقيت ليبيا"
);

searchBar = viewFactory.addInputField(
        (LinearLayout) screenViews.content,
        "البحث",
        "اسم الفريق أو البطولة",
        InputType.TYPE_CLASS_TEXT,
        R.drawable.ic_search,
        false
);

countView = viewFactory.createTextView(
        "",
        13,
        ThemeLayoutHelper.primaryColor,
        true
);

((LinearLayout) screenViews.content).addView(
        countView,
        viewFactory.createTopMarginParams(8)
);

statusView = viewFactory.createTextView(
        "جارٍ تحميل المباريات…",
        12,
        ThemeLayoutHelper.mutedTextColor,
        false
);

((LinearLayout) screenViews.content).addView(
        statusView,
        viewFactory.createTopMarginParams(12)
);

matchesContainer = viewFactory.createVerticalLayout();

((LinearLayout) screenViews.content).addView(
        matchesContainer,
        viewFactory.createTopMarginParams(8)
);
        ((EditText) searchBar.editText).addTextChangedListener(new TextWatcherAdapter(2,this));
        SwipeRefreshLayout swipeContainer = viewFactory.wrapWithRefresh(screenViews,new DialogRunnable(5));
        swipeContainer.setOnRefreshListener(new RefreshListener(this,14,swipeContainer));
        setContentView((LinearLayout) screenViews.root);
        // Placeholder that stays until showFixtures or renderMatches clears the container with
        // removeAllViews.
        viewFactory.addSkeletonLoader(matchesContainer, 118, 118, 118);
        // النسخة المحفوظة تُعرض فقط إن كانت لليوم الحالي
        try {
            // The "{}" default parses to an object with no date, so the check below fails and the
            // skeleton stays; parse errors are swallowed with the same result.
            JSONObject cached = new JSONObject(getPreferences(MODE_PRIVATE).getString("fixtures", "{}"));
            // The saved "date" must equal today in yyyy-MM-dd form in Tripoli time, for example
            // "2024-05-01" is shown only on that Tripoli day.
            if (formatTime(System.currentTimeMillis(), "yyyy-MM-dd").equals(cached.optString("date"))) showFixtures(cached, true);
        } catch (Exception ignored) {}
    }

    @Override public final void onResume() {
        super.onResume();
        // Set before fetching; onPause clears it again.
        isResumed = true;
        fetchFixtures();
    }

    @Override public final void onPause() {
        isResumed = false;
        // Drops any queued refresh so it cannot run while the screen is paused.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override public final void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        // Interrupts a running fetch task and discards queued ones; the executor accepts no work
        // after this.
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void fetchFixtures() {
        if (fetchInProgress || isFinishing() || isDestroyed()) return;
        String token=new EncryptedSessionStore(this,"private_session","lebda.subscriber.session.v1").getToken();
        // Returning before the flag is set leaves fetchInProgress false, so a later call can try
        // again once a token exists.
        if(token == null){statusView.setText("سجل الدخول لعرض المباريات.");return;}
        fetchInProgress = true;
        // Cancels any scheduled refresh so it cannot fire while this fetch is running.
        handler.removeCallbacks(refreshRunnable);
        ((ProgressBar) screenViews.progressBar).setVisibility(View.VISIBLE);
        executor.execute(new ActionRunnable(this,10,token));
    }

    public final void showFixtures(JSONObject data, boolean fromCache) {
        matchesContainer.removeAllViews();
        getPreferences(MODE_PRIVATE).edit().putString("shownDate", data.optString("date")).apply();
        // updatedAt is read as seconds and scaled to milliseconds. If it is missing, optLong gives
        // 0, so the status shows the "not available" text instead of a time.
        long updated = data.optLong("updatedAt") * 1000L;
        // The "saved data" prefix is used for cached input or when the response sets stale;
        // otherwise the "last update" prefix is used.
        statusView.setText((fromCache || data.optBoolean("stale") ? "بيانات محفوظة • " : "آخر تحديث • ") + (updated > 0 ? formatTime(updated, "HH:mm") : "غير متاح"));
        matches = data.optJSONArray("matches");
        // A missing or non-array "matches" value becomes an empty array, so renderMatches then
        // shows the empty state.
        if (matches == null) matches = new JSONArray();
        renderMatches();
    }

    public final void renderMatches() {
        matchesContainer.removeAllViews();
        // An empty query matches every match, because contains("") is always true.
        String query = searchBar.text().trim().toLowerCase(Locale.ROOT);
        int total = 0, shown = 0;
        for (int i = 0; i < matches.length(); i++) {
            JSONObject item = matches.optJSONObject(i);
            if (item == null) continue;
            // Home, away and competition are joined with spaces and lowercased with Locale.ROOT. A
            // query can therefore also match across the boundary between two of them.
            String haystack = (item.optString("home") + " " + item.optString("away") + " " + item.optString("competition")).toLowerCase(Locale.ROOT);
            if (!haystack.contains(query)) continue;
            total++;
            // A filtered match is counted before the cap check. With 75 matches and maxDisplayed
            // 60, cards 1–60 are drawn, total ends at 75 and shown at 60.
            if (shown >= maxDisplayed) continue;
            shown++;
            LinearLayout card = viewFactory.addCard(matchesContainer, 12);
            String status = item.optString("status");
            String label;
            switch (status) {
                // kickoff is in seconds, like updatedAt, and is shown as HH:mm in Tripoli time.
                case "NS": label = "تبدأ " + formatTime(item.optLong("kickoff") * 1000L, "HH:mm"); break;
                case "HT": label = "استراحة بين الشوطين"; break;
                case "FT": case "AET": case "PEN": label = "انتهت المباراة"; break;
                case "SUSP": case "INT": label = "متوقفة"; break;
                case "PST": label = "مؤجلة"; break;
                case "CANC": label = "ملغاة"; break;
                case "TBD": label = "التوقيت لم يحدد"; break;
                case "ABD": label = "أُوقفت المباراة"; break;
                case "AWD": case "WO": label = "نتيجة إدارية"; break;
                // Any other code, including unrecognised ones, is treated as in progress; the
                // minute is appended only when the key is present and not JSON null.
                default: label = "جارية" + (item.isNull("minute") ? "" : " • الدقيقة " + item.optInt("minute")); break;
            }
            TextView league = viewFactory.createTextView(item.optString("competition"), 12, ThemeLayoutHelper.mutedTextColor, false);
// 1 | 16 is Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL.
league.setGravity(1 | 16);
league.setMaxLines(1);
league.setEllipsize(TextUtils.TruncateAt.END);
card.addView(league);
LinearLayout score = viewFactory.createHorizontalLayout();
            score.setBaselineAligned(false);
            TextView home = viewFactory.createTextView(item.optString("home"), 15, ThemeLayoutHelper.textColor, true);
home.setGravity(1 | 16);
home.setMaxLines(2);
TextView away = viewFactory.createTextView(item.optString("away"), 15, ThemeLayoutHelper.textColor, true);
away.setGravity(1 | 16);
away.setMaxLines(2);
            // A score needs both goal counts. Without them, the middle shows the kickoff time for
            // "NS" and a dash for every other status.
            boolean hasScore = !item.isNull("homeGoals") && !item.isNull("awayGoals");
TextView middle = viewFactory.createTextView(
        hasScore
                ? item.optInt("homeGoals") + " - " + item.optInt("awayGoals")
                : "NS".equals(status)
                ? formatTime(item.optLong("kickoff") * 1000L, "HH:mm")
                : "—",
        24,
        ThemeLayoutHelper.textPrimaryColor,
        true
);
// Forces left-to-right order so a score built as "2 - 1" is not reordered by right-to-left text
// layout.
middle.setTextDirection(View.TEXT_DIRECTION_LTR);
middle.setGravity(1 | 16);
score.addView(home, ThemeLayoutHelper.createWeightedParams());
            // The middle cell is fixed at 92dp wide with wrap-content height (-2); home and away
            // share the remaining width through weighted params.
            score.addView(middle, new LinearLayout.LayoutParams(viewFactory.dpToPx(92), -2));
            score.addView(away, ThemeLayoutHelper.createWeightedParams());
            card.addView(score, viewFactory.createTopMarginParams(10));
            // live is true for any status outside this list, so HT, SUSP, INT and unknown codes
            // get the error colour and the "● " prefix.
            boolean live = !(status.equals("NS") || status.equals("TBD") || status.equals("FT") || status.equals("AET") || status.equals("PEN") || status.equals("PST") || status.equals("CANC") || status.equals("ABD") || status.equals("AWD") || status.equals("WO"));
            // Finished matches (FT, AET, PEN) get muted colours; other non-live statuses such as
            // NS or PST use the primary and accent colours.
            boolean done = status.equals("FT") || status.equals("AET") || status.equals("PEN");
            TextView statusChip = viewFactory.createChip(
        live ? ThemeLayoutHelper.errorColor : done ? ThemeLayoutHelper.mutedTextColor : ThemeLayoutHelper.primaryColor,
        live ? ThemeLayoutHelper.chipColor : done ? ThemeLayoutHelper.dividerColor : ThemeLayoutHelper.accentColor,
        (live ? "● " : "") + label
);
LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-2, -2);
statusParams.gravity = Gravity.CENTER_HORIZONTAL;
statusParams.topMargin = viewFactory.dpToPx(10);
card.addView(statusChip, statusParams);
            JSONObject penalties = item.optJSONObject("penalties");
            // The penalty line is added only when both the home and away counts are present and
            // not null.
            if (penalties != null && !penalties.isNull("home") && !penalties.isNull("away"))
viewFactory.addHintText(
        card,
        "ركلات الترجيح: " +
                penalties.optInt("home") +
                " — " +
                penalties.optInt("away")
);
        }
        countView.setText("المباريات: " + total + " • المعروض: " + shown);
        // The message depends on the query: with an empty query it says there are no matches
        // today, otherwise that none match the search.
        if (total == 0)viewFactory.addEmptyState(
        matchesContainer,
        R.drawable.ic_football,
        query.isEmpty() ? "لا توجد مباريات اليوم" : "لا توجد مباريات مطابقة للبحث",
        null
);
        // Appears only when the cap hid some matching matches, as in the 75/60 case above.
        if (total > shown)
viewFactory.addSecondaryButton(
        matchesContainer,
        "عرض المزيد",
        R.drawable.ic_add,
        new FootballUpdater(this,2)
);
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. Locale.US keeps digits ASCII, and the fixed Tripoli zone means the output does not
     * depend on the device's time zone.
     */
    public static String formatTime(long millis, String format) { DateFormat formatter = new SimpleDateFormat(format, Locale.US); formatter.setTimeZone(TimeZone.getTimeZone("Africa/Tripoli")); return formatter.format(new Date(millis)); }
}
