/*
 * Tests the update gate that MainActivity runs at launch. serve writes hardLimit and softLimit
 * into the backend's update policy. The first test shows that a hard limit blocks the welcome
 * screen and that its buttons open the download link or close the app. A second launch then gets a
 * failing answer and still blocks, using the policy stored from the first launch, and says so. The
 * second test shows that a soft limit offers the update and that choosing later goes on to the
 * welcome screen.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.time.Duration;

import ly.lsat.subscriber.Host;
import ly.lsat.subscriber.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The update gate at launch reads update.php, falls back on the stored policy, and blocks on a hard limit. */
@RunWith(RobolectricTestRunner.class)
public class LinkOpenerTest {
    private static ActivityController<MainActivity> launch() {
        // setClassName names the app package explicitly, so the intent targets MainActivity the
        // same way a launcher intent does.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ly.lsat.subscriber", MainActivity.class.getName())).setup();
    }

    private static void serve(int hardLimit, int softLimit) throws Exception {
        // Holds the state's monitor while writing, so the change doesn't interleave with other
        // code that locks the same object.
        synchronized (BackendServer.state()) {
            BackendServer.state().policy.put("hardLimit", hardLimit).put("softLimit", softLimit);
        }
    }

    @Test
    public void hardLimitBlocksAlsoFromTheStoredPolicy() throws Exception {
        Host.start();
        serve(183, 0);
        ActivityController<MainActivity> first = launch();
        MainActivity app = first.get();
        assertNotNull(Host.waitForText(app, "يلزم تحديث التطبيق"));
        // The 3 s fallback does not get past a policy that is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // null means the welcome entry never appeared behind the block.
        assertNull(Host.find(app, "دخول المشترك"));
        assertTrue(Host.texts(app).contains("لم يعد هذا الإصدار مدعومًا. حدّث التطبيق لمتابعة استخدامه."));
        Host.click(app, "تحديث الآن");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.example/download/lebda.apk", view.getDataString());
        Host.click(app, "إغلاق التطبيق");
        assertTrue(app.isFinishing());
        // Tears the first activity down fully before the second launch, so that launch starts
        // fresh and relies on what was stored.
        first.pause().stop().destroy();

        // update.php fails: the stored policy still blocks, and says it is the stored one.
        serve(0, 0);
        // Makes the next backend answer a 503, so the update check fails.
        BackendServer.failNext(503);
        app = launch().get();
        assertNotNull(Host.waitForText(app, "يلزم تحديث التطبيق"));
        assertTrue(Host.texts(app).toString().contains("تعذر التحقق من التحديثات الآن، وهذا بحسب آخر تحقق محفوظ."));
        assertNull(Host.find(app, "دخول المشترك"));
    }

    @Test
    public void softLimitOffersTheUpdateAndLaterGoesOn() throws Exception {
        Host.start();
        // The soft limit is set higher than the hard limit, so only the soft limit prompts.
        serve(150, 183);
        MainActivity app = launch().get();
        assertNotNull(Host.waitForText(app, "يتوفر إصدار جديد"));
        assertNull(Host.find(app, "دخول المشترك"));
        Host.click(app, "لاحقًا");
        // Choosing later dismisses the prompt and shows the welcome entry within the same
        // activity.
        assertNotNull(Host.waitForText(app, "دخول المشترك"));
        assertNull(Host.find(app, "يتوفر إصدار جديد"));
    }
}
