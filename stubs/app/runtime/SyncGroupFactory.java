// Bare declaration for Media3 PlayerView's SurfaceSyncGroup factory (app.form.ActionRunnable case 2, which no job reaches).
package app.runtime;

import android.window.SurfaceSyncGroup;

public final class SyncGroupFactory {
    public static SurfaceSyncGroup create() {
        return null;
    }
}
