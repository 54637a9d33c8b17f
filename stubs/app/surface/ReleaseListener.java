// Bare declaration for Media3 PlayerView's SurfaceSyncGroup holder (app.form.ActionRunnable case 2, which no job reaches).
package app.surface;

import android.window.SurfaceSyncGroup;

public class ReleaseListener {
    public SurfaceSyncGroup syncGroup;
}
