/*
 * Drives the directory screen under Robolectric as a user would. It opens the towers list from the
 * welcome screen, filters it, and refreshes it after the backend gains a tower. It then opens the
 * dealers list and checks that its call button starts a dial intent. Finally it reopens the towers
 * screen after the backend's tower list is emptied and expects the earlier rows to stay. A second
 * test checks the static text-folding helper.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryActivityTest {
    @Test
    public void searchesTowersAndCallsADealerFromTheWelcomeScreen() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Host.click waits for this exact text, climbs to the nearest clickable ancestor, clicks
        // it, and then idles the main looper so the launch is recorded.
        Host.click(main, "الأبراج والترددات");
        // Kept so the same towers screen can be rebuilt from this intent at the end of the test.
        Intent towersIntent = shadowOf(main).getNextStartedActivity();
        DirectoryActivity towers = Robolectric.buildActivity(DirectoryActivity.class, towersIntent).setup().get();
        // The count shows only after loading finishes, so this polls for up to 8 s instead of a
        // single find.
        assertNotNull(Host.waitForText(towers, "3 برج"));
        assertNotNull(Host.find(towers, "التردد  •  11200 MHz"));
        // Host.type idles the main looper after setting the text, so a plain find is enough here:
        // the filter leaves 2 of 3.
        Host.type(towers, "اسم البرج أو التردد", "افقى");
        assertNotNull(Host.find(towers, "2 برج"));
        // Clearing the query first makes the count after the refresh cover every row: 3 + 1 = 4.
        Host.type(towers, "اسم البرج أو التردد", "");
        synchronized (BackendServer.state()) {
            BackendServer.state().towers.add(new JSONObject().put("name", "برج درنة"));
        }
        ChannelsActivityTest.pull(towers);
        assertNotNull(Host.waitForText(towers, "4 برج"));

        // The same welcome activity launches a second DirectoryActivity, this time with the
        // dealers intent.
        Host.click(main, "الموزعون ونقاط البيع");
        DirectoryActivity dealers = Robolectric.buildActivity(DirectoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(Host.waitForText(dealers, "محدّث من دليل نجمة الرسمي"));
        assertNotNull(Host.find(dealers, "3 نقطة بيع"));
        // A dealer without a number shows this line in place of a call button.
        assertNotNull(Host.find(dealers, "رقم الهاتف غير متوفر"));
        // The label sits inside a clickable row, and the click turns the shown number into a tel:
        // URI on an ACTION_DIAL intent.
        Host.click(dealers, "اتصال  •  0922222222");
        Intent dial = shadowOf(dealers).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0922222222", dial.getDataString());

        // The page changes shape: the saved copy stays on screen.
        synchronized (BackendServer.state()) {
            BackendServer.state().towers.clear();
        }
        // A fresh instance built from the saved towers intent still lists the tower added before
        // the backend list was emptied.
        DirectoryActivity again = Robolectric.buildActivity(DirectoryActivity.class, towersIntent).setup().get();
        assertNotNull(Host.waitForText(again, "نسخة محفوظة — تعذر التحديث الآن"));
        assertNotNull(Host.find(again, "برج درنة"));
    }

    @Test
    public void normalizeFoldsArabicLettersAndKeepsDigits() {
        // Hamza forms fold to a bare alef, tatweel and vowel marks are dropped, final ta marbuta
        // becomes ha and alef maqsura becomes ya, Latin is lowercased, and Arabic-Indic digits
        // stay as they are.
        assertEquals("اسماعيل امنه مصطفي ١٢٣ ab12", DirectoryActivity.normalize("إسـماعيلُ آمنة مصطفى ١٢٣ Ab12"));
        assertEquals("احمد", DirectoryActivity.normalize("أَحْمَدٌ"));
    }
}
