/*
 * Crashes a worker thread after one launch and checks the next launch. That launch shows a crash
 * report in place of the welcome screen, with the exception's text. It can share the report
 * through a chooser wrapping an ACTION_SEND text, and it goes on to the welcome screen after
 * continue. The launch after that does not show the report again. launch builds MainActivity with
 * a MAIN/LAUNCHER intent, as a home screen launch would.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A crash written by CrashReportingHandler is shown at the next launch, shared, and left behind. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ly.lsat.subscriber", MainActivity.class.getName())).setup();
    }

    @Test
    public void crashIsReportedAtTheNextLaunch() throws Exception {
        Host.start();
        // Stands in for the platform's handler (which ends the process); MainActivity puts the app's in front of it.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        ActivityController<MainActivity> first = launch();
        assertNotNull(Host.waitForText(first.get(), "دخول المشترك"));
        // Nothing catches this exception, so it goes to the default handler the first launch set
        // in front of the no-op one.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        crashing.start();
        // join returns only after the handler has run, so the crash is recorded before the handler
        // is restored and the activity is torn down.
        crashing.join();
        Thread.setDefaultUncaughtExceptionHandler(platform);
        // Destroys the first activity so the next launch builds a new one that reads the recorded
        // crash.
        first.pause().stop().destroy();

        MainActivity app = launch().get();
        assertNotNull(Host.find(app, "حدث خطأ غير متوقع"));
        // The welcome button must be absent, so the report takes the screen's place instead of
        // appearing over it.
        assertNull(Host.find(app, "دخول المشترك"));
        assertTrue(Host.texts(app).toString().contains("java.lang.IllegalStateException: boom in a worker"));
        Host.click(app, "مشاركة التقرير");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text begins with the app's name, version name and version code line, and
        // contains the exception message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lebda 1.6.22 (182)"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom in a worker"));
        Host.click(app, "متابعة");
        assertNotNull(Host.waitForText(app, "دخول المشترك"));
        // Shown once: the launch after it goes straight on.
        assertNotNull(Host.waitForText(launch().get(), "دخول المشترك"));
    }
}
