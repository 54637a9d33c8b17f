package windowcompat;

import android.view.Window;

/** API 30+: the app draws behind the system bars and pads its own content. */
public final class Api30Impl {
    private Api30Impl() {
    }

    public static void fitContentToEdges(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
