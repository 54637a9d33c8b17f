// Stand-in for Media3's Assertions.checkState, named by app.ui.DealTask's default branch and app.form.ActionRunnable case 2, which no job reaches.
package androidx.media3.common.util;

public final class Assertions {
    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
