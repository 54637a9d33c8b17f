package ly.lsat.subscriber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in tests and in the start command: the device, the servers, and a user's eyes and hands. */
public final class Host {
    private Host() {
    }

    /** Registers the device's keystore and (re)starts the backend stand-in with fresh data. */
    public static void start() {
        AndroidKeyStoreProvider.install();
        BackendServer.reset();
    }

    /** Runs the main looper while background work goes on, until the condition holds (true) or 8 s pass (false). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Waits until a view showing exactly this text is on the screen, and returns it (or null). */
    public static View waitForText(Activity activity, String text) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(activity, text)) != null);
        return found[0];
    }

    public static View find(Activity activity, String text) {
        for (View view : shown(activity.getWindow().getDecorView().getRootView())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        }
        for (View root : dialogRoots()) {
            for (View view : shown(root)) {
                if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            }
        }
        return null;
    }

    /** Every text a user sees, the activity's and any dialog's, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        List<View> views = shown(activity.getWindow().getDecorView().getRootView());
        for (View root : dialogRoots()) views.addAll(shown(root));
        for (View view : views) {
            if (view instanceof TextView) {
                CharSequence text = view instanceof EditText && ((EditText) view).length() == 0
                        ? ((EditText) view).getHint() : ((TextView) view).getText();
                if (text != null && text.length() > 0) texts.add(text.toString());
            }
        }
        return texts;
    }

    /** Clicks the clickable view that shows this text (the text itself or the row around it). */
    public static void click(Activity activity, String text) {
        View view = waitForText(activity, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the input whose hint is this text. */
    public static EditText type(Activity activity, String hint, String value) {
        EditText input = null;
        List<View> views = shown(activity.getWindow().getDecorView().getRootView());
        for (View root : dialogRoots()) views.addAll(shown(root));
        for (View view : views) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) input = (EditText) view;
        }
        if (input == null) throw new AssertionError("no input \"" + hint + "\" on screen: " + texts(activity));
        input.setText(value);
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static List<View> dialogRoots() {
        List<View> roots = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    private static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(shown(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }
}
