// Stand-in for Media3's PlayerView (media3-ui inflates its own layouts and resources, which are not
// available here). A plain FrameLayout that holds the Player and the controller settings; the
// controller itself is only a visible/hidden state: showController()/hideController() (and a tap
// on the view, which toggles it) report View.VISIBLE / View.GONE to the
// ControllerVisibilityListener when the state changes, and a shown controller hides itself after
// the controller show timeout (5000 ms unless set; 0 or less means never).
package androidx.media3.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.window.SurfaceSyncGroup;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private int controllerShowTimeoutMs = 5000;
    private ControllerVisibilityListener controllerVisibilityListener;
    private boolean controllerVisible;
    private final Runnable hideAction = this::hideController;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void setShowNextButton(boolean show) {
    }

    public void setShowPreviousButton(boolean show) {
    }

    public void setShowFastForwardButton(boolean show) {
    }

    public void setShowRewindButton(boolean show) {
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    public void showController() {
        removeCallbacks(hideAction);
        setControllerVisible(true);
        if (controllerShowTimeoutMs > 0) postDelayed(hideAction, controllerShowTimeoutMs);
    }

    public void hideController() {
        removeCallbacks(hideAction);
        setControllerVisible(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (controllerVisible) hideController(); else showController();
        return true;
    }

    private void setControllerVisible(boolean visible) {
        if (controllerVisible == visible) return;
        controllerVisible = visible;
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
        }
    }

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /** Bare declaration of the surface-sync holder that app.form.ActionRunnable case 2 names; no job reaches it. */
    public static final class SurfaceSyncGroupCompatV34 {
        public SurfaceSyncGroup surfaceSyncGroup;
    }
}
