package ly.lsat.subscriber;

import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * After each test, waits (up to 10 s) until no other thread runs the app's code, so that a request
 * a test left in flight cannot post to the main looper while Robolectric sets up the next test.
 */
public final class BackgroundWorkListener extends RunListener {
    private static final String[] APP_PACKAGES = {"ly.", "app.", "update.", "action.", "v3.", "page.", "prompt.",
        "selection.", "widget.", "attach.", "callbacks.", "options.", "com.google.mlkit."};

    @Override
    public void testFinished(Description description) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (appCodeRunsElsewhere() && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                for (String prefix : APP_PACKAGES) {
                    if (frame.getClassName().startsWith(prefix)) return true;
                }
            }
        }
        return false;
    }
}
