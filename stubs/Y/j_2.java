// Bare declaration for Media3's obfuscated LogSessionId check, named by app.ui.DealTask's default branch, which no job reaches.
package Y;

import android.media.metrics.LogSessionId;

public final class j_2 {
    public static boolean i(LogSessionId id) {
        return false;
    }
}
