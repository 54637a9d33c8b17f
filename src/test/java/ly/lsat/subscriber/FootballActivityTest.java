/*
 * Tests the matches screen in two parts. The first covers loading it from the home tile,
 * filtering, a timed refresh at the server's refreshAfter, a manual pull, and a cached copy kept
 * with a retry after a failed fetch. The second covers formatting of Libyan local time independent
 * of the default zone and locale, grouping and colouring of status chips, paging at 60 rows, and
 * the limits applied to refreshAfter. idle and addLiveMatch are shared helpers that move the main
 * looper's clock and add a fixture to the backend's state.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import app.ui.ActionRunnable;
import app.ui.ThemeLayoutHelper;

import backend.BackendServer;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootballActivityTest {
    /**
     * Advances the main looper's clock and runs every task that falls due, so scheduled refreshes
     * fire without real waiting.
     */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Kickoff is the current time in epoch seconds, and each call adds exactly one fixture.
     */
    static void addLiveMatch() throws Exception {
        synchronized (BackendServer.state()) {
            BackendServer.state().fixtures.add(new JSONObject().put("home", "أ").put("away", "ب").put("competition", "ج")
                    .put("kickoff", System.currentTimeMillis() / 1000));
        }
    }

    @Test
    public void showsTodaysMatchesFromTheHomeTile() throws Exception {
        Host.start();
        // Signs in first; without a session a timed refresh only shows the sign-in text, as the
        // second test checks.
        MainActivity main = ChannelsActivityTest.login();
        Host.click(main, "مباريات اليوم");
        FootballActivity football = Robolectric.buildActivity(FootballActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(Host.waitForText(football, "المباريات: 5 • المعروض: 5"));
        // containsAll over every visible text checks that a score, a finished label, a postponed
        // label and a penalties line appear somewhere.
        assertTrue(Host.texts(football).containsAll(List.of("2 - 1", "انتهت المباراة", "مؤجلة", "ركلات الترجيح: 4 — 3")));
        Host.type(football, "اسم الفريق أو البطولة", "الاتحاد");
        assertNotNull(Host.find(football, "المباريات: 1 • المعروض: 1"));
        Host.type(football, "اسم الفريق أو البطولة", "");

        // A match is live, so the server asks for a refresh after 60 s.
        addLiveMatch();
        // At 59 s the refresh has not fired and the count is still 5; one more second reaches 60
        // and the sixth fixture appears.
        idle(59);
        assertNotNull(Host.find(football, "المباريات: 5 • المعروض: 5"));
        idle(1);
        assertNotNull(Host.waitForText(football, "المباريات: 6 • المعروض: 6"));
        addLiveMatch();
        // A manual pull picks up the seventh fixture without waiting for the timer.
        ChannelsActivityTest.pull(football);
        assertNotNull(Host.waitForText(football, "المباريات: 7 • المعروض: 7"));

        // Reopened while the server fails: today's copy stays, and the fetch is tried again 5 min later.
        BackendServer.failNext(500);
        // Built without an intent, this instance shows the error banner and still lists the 7
        // stored matches.
        FootballActivity again = Robolectric.buildActivity(FootballActivity.class).setup().get();
        assertNotNull(Host.waitForText(again, "تعذر التحديث. البيانات الظاهرة، إن وجدت، محفوظة وليست مباشرة."));
        assertNotNull(Host.find(again, "المباريات: 7 • المعروض: 7"));
        // 300 s is the 5-minute retry, after which the status switches back to the last-update
        // prefix.
        idle(300);
        assertTrue(Host.waitFor(() -> ((TextView) again.statusView).getText().toString().startsWith("آخر تحديث • ")));
    }

    @Test
    public void formatsTripoliTimeAndGroupsStatuses() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // The expected string uses Western digits and Tripoli time, so formatTime must not
            // follow the default zone or locale. It takes milliseconds, while the JSON below uses
            // seconds.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Locale.setDefault(new Locale("ar", "EG"));
            // 2026-03-29 12:00 UTC: Libya keeps UTC+2 all year.
            assertEquals("2026-03-29 14:00", FootballActivity.formatTime(1774785600000L, "yyyy-MM-dd HH:mm"));
        } finally {
            // Restored in finally so a failed assertion does not leak the changed defaults into
            // later tests.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }

        // No session: a timed refresh only shows the sign-in text.
        FootballActivity football = Robolectric.buildActivity(FootballActivity.class).setup().get();
        JSONArray matches = new JSONArray();
        // 13 statuses plus 50 NS rows give 63 matches. Only 2H carries a minute (67); putting null
        // into the JSONObject leaves the key out.
        String[] statuses = {"HT", "2H", "SUSP", "XYZ", "FT", "AET", "PEN", "NS", "PST", "CANC", "TBD", "ABD", "AWD"};
        for (String status : statuses) matches.put(new JSONObject().put("status", status).put("minute", "2H".equals(status) ? 67 : null).put("kickoff", 1774785600L));
        for (int i = 0; i < 50; i++) matches.put(new JSONObject().put("status", "NS"));
        // refreshAfter 5 is below the 60 s floor, so the next refresh is due at 60 s, not 5 s.
        new ActionRunnable(football, 11, new JSONObject().put("updatedAt", 1774785600L).put("refreshAfter", 5).put("matches", matches)).run();
        assertEquals("آخر تحديث • 14:00", football.statusView.getText().toString());
        // Groups by colour: in play (HT, 2H, SUSP, and the unknown XYZ, shown as running without a
        // minute), finished (FT, AET and PEN share one label), and the rest (NS shows its 14:00
        // start).
        String[][] chips = {
            {"● استراحة بين الشوطين", "● جارية • الدقيقة 67", "● متوقفة", "● جارية"},
            {"انتهت المباراة"},
            {"تبدأ 14:00", "مؤجلة", "ملغاة", "التوقيت لم يحدد", "أُوقفت المباراة", "نتيجة إدارية"},
        };
        int[] colors = {ThemeLayoutHelper.errorColor, ThemeLayoutHelper.mutedTextColor, ThemeLayoutHelper.primaryColor};
        for (int group = 0; group < 3; group++) {
            // find returns the first view with this exact text, so the shared finished label is
            // checked once.
            for (String chip : chips[group]) assertEquals(chip, colors[group], ((TextView) Host.find(football, chip)).getCurrentTextColor());
        }
        // 60 of 63 rows are shown; the more button adds the last 3 and then disappears.
        assertNotNull(Host.find(football, "المباريات: 63 • المعروض: 60"));
        Host.click(football, "عرض المزيد");
        assertNotNull(Host.find(football, "المباريات: 63 • المعروض: 63"));
        assertNull(Host.find(football, "عرض المزيد"));

        // refreshAfter is kept within 60 s .. 4 h.
        idle(59);
        assertEquals("آخر تحديث • 14:00", football.statusView.getText().toString());
        idle(1);
        assertEquals("سجل الدخول لعرض المباريات.", football.statusView.getText().toString());
        // 99999 s is capped at 4 h = 14400 s, so nothing fires at 14399 s and the refresh runs at
        // 14400 s.
        new ActionRunnable(football, 11, new JSONObject().put("updatedAt", 1774785600L).put("refreshAfter", 99999)).run();
        idle(14399);
        assertEquals("آخر تحديث • 14:00", football.statusView.getText().toString());
        idle(1);
        assertEquals("سجل الدخول لعرض المباريات.", football.statusView.getText().toString());
    }
}
