// Bare declaration for Media3 PlayerView's SurfaceControl.Transaction factory (app.form.ActionRunnable case 2, which no job reaches).
package app.form;

import android.view.SurfaceControl;

public final class SurfaceSyncProvider {
    public static SurfaceControl.Transaction create() {
        return null;
    }
}
