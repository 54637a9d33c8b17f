/*
 * Checks the welcome screen with no session. The subscriber entry shows its login form inside
 * MainActivity, and back returns to the welcome text. Each of the other three entries starts
 * another activity. assertOpens checks the started intent's target class, then builds that
 * activity from the same intent and waits for text that only it shows.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The welcome screen with no session, and its four entries each opening what they name. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void welcomeEntriesOpenWhatTheyName() {
        Host.start();
        MainActivity app = CrashLogTest.launch().get();
        Host.click(app, "دخول المشترك");
        assertNotNull(Host.waitForText(app, "رقم الكرت"));
        assertNotNull(Host.find(app, "حساب مشترك"));
        // Back leaves the login form and goes back to the welcome screen, which the next entries
        // need.
        app.onBackPressed();
        assertNotNull(Host.waitForText(app, "الاشتراك، التجديد والمحفظة"));
        assertOpens(app, "دخول الموزع", DealerActivity.class, "كلمة المرور");
        assertOpens(app, "الأبراج والترددات", DirectoryActivity.class, "ابحث عن برج منطقتك لعرض إعدادات الاستقبال.");
        assertOpens(app, "الموزعون ونقاط البيع", DirectoryActivity.class, "ابحث عن نقطة بيع بالاسم أو المنطقة.");
    }

    private static void assertOpens(MainActivity app, String entry, Class<? extends Activity> type, String shown) {
        Host.click(app, entry);
        // Robolectric only queues the intent and does not start it, so the activity is built by
        // hand below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        // On failure, the message lists every text the opened activity shows.
        assertNotNull(Host.texts(opened).toString(), Host.waitForText(opened, shown));
    }
}
