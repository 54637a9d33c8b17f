// Bare declaration for Media3 PlayerView's AttachedSurfaceControl.applyTransactionOnDraw helper (app.form.ActionRunnable case 2, which no job reaches).
package app.core;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public final class SurfaceSyncHelper {
    public static void apply(AttachedSurfaceControl surfaceControl, SurfaceControl.Transaction transaction) {
    }
}
