/*
 * Application class that installs crash handling at process start and provides helpers that build,
 * save and display a crash report. onCreate places a CrashReportingHandler in front of whatever
 * default uncaught-exception handler was already set, and registers BiometricLock for activity
 * lifecycle callbacks. buildReport turns a Throwable into text with an app header, a device line
 * and the full stack trace. writeCrashFile stores that text. showFallbackCrash and showCrashDialog
 * replace an activity's content with a screen that shows the report, offers sharing, and offers a
 * continue action when a restart task is given.
 */
package ly.lsat.subscriber;

import action.ClickRunnable;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import page.PageSheet;

import app.ui.ActionClickListener;
import app.ui.ActionRunnable;
import app.ui.BiometricLock;
import app.ui.CrashReportingHandler;
import app.ui.MainTask;
import app.ui.ThemeLayoutHelper;

public final class CrashLog extends Application {

    @Override public final void onCreate() {
        super.onCreate();
        final Context ctx = getApplicationContext();
        // The earlier handler is captured so the new one can be built around it instead of
        // discarding it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installation when the default handler is already a CrashReportingHandler, so
        // repeated setup does not wrap one inside another.
        if (!(previous instanceof CrashReportingHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(ctx, previous));
        }
        // Registered once per process, so it gets callbacks for every activity created afterward.
        registerActivityLifecycleCallbacks(new BiometricLock());
    }

    /**
     * Line order is header, device line, a blank separator, then the stack trace. printStackTrace
     * also writes the chain of "Caused by" entries.
     */
    public static String buildReport(Throwable thrown) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("Lebda 1.6.22 (182)");
        pw.println(Build.MANUFACTURER + " " + Build.MODEL + " — Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println();
        thrown.printStackTrace(pw);
        // Flushes the PrintWriter so all buffered text reaches the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    public static void writeCrashFile(Context ctx, Throwable thrown) throws IOException {
        // Always the same file in internal storage, and FileOutputStream without append truncates
        // it, so only the latest crash is kept.
        File file = new File(ctx.getFilesDir(), "last_crash.txt");
        // try-with-resources closes the stream even when write fails. The IOException itself goes
        // to the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buildReport(thrown).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Shows the themed crash screen, or a plain-view version if building that one fails. */
    public static void showFallbackCrash(final Activity activity, final String report, final MainTask restart) {
        try {
            showCrashDialog(activity, report, restart);
            return;
        } catch (Throwable ignored) {
        }
        // FLAG_SECURE blocks screenshots and screen capture. Clearing it lets the user capture the
        // report.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Converts dp to pixels by hand. At density 2.0, pad is 40px and the top padding is 80px.
        final float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The page is right-to-left for its Arabic text, while the report body below overrides
        // this to left-to-right because stack traces read that way.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setFitsSystemWindows(true);
        int pad = Math.round(20 * d);
        root.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(activity);
        title.setText("حدث خطأ أثناء تشغيل التطبيق");
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xFF1B1530);
        root.addView(title);

        TextView hint = new TextView(activity);
        hint.setText("اضغط «مشاركة التقرير» وأرسله للمطوّر لإصلاح المشكلة.");
        hint.setTextSize(14);
        hint.setTextColor(0xFF7C7489);
        hint.setPadding(0, Math.round(6 * d), 0, Math.round(12 * d));
        root.addView(hint);

        ScrollView scroll = new ScrollView(activity);
        TextView body = new TextView(activity);
        body.setText(report);
        body.setTextSize(11);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextColor(0xFF333333);
        body.setTextIsSelectable(true);
        body.setTextDirection(View.TEXT_DIRECTION_LTR);
        body.setGravity(Gravity.LEFT);
        body.setBackgroundColor(0xFFF4F2F7);
        body.setPadding(Math.round(10 * d), Math.round(10 * d), Math.round(10 * d), Math.round(10 * d));
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll view take the leftover height, so the buttons
        // below stay on screen however long the report is.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button share = new Button(activity);
        share.setText("مشاركة التقرير");
        share.setAllCaps(false);
        share.setOnClickListener(new ActionClickListener(report, 1, activity));
        root.addView(share, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The continue button appears only when a restart task was supplied. Otherwise the user
        // can only share.
        if (restart != null) {
            Button again = new Button(activity);
            again.setText("متابعة");
            again.setAllCaps(false);
            again.setOnClickListener(new ClickRunnable(6, restart));
            root.addView(again, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Replaces whatever the activity was showing, including a partial layout left by the
        // failed themed attempt.
        activity.setContentView(root);
    }

    public static void showCrashDialog(Activity activity, String report, MainTask restart) {
        // Runs first for the same reason as in the fallback, so the report can be captured.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ThemeLayoutHelper ui = new ThemeLayoutHelper(activity);
        ui.applySystemBars(false);
        // An exception anywhere in this method reaches showFallbackCrash's catch, which then
        // builds the plain version.
        PageSheet pageViews = ui.createSheet("حدث خطأ غير متوقع", "نعتذر عن الإزعاج", 0, null, true);
        ui.addInfoCard((LinearLayout) pageViews.content, R.drawable.ic_warning, ThemeLayoutHelper.highlightColor, ThemeLayoutHelper.warnColor, "توقف التطبيق بشكل مفاجئ", "اضغط «مشاركة التقرير» وأرسله للدعم لإصلاح المشكلة.");
        TextView body = ui.createTextView(report, 11f, ThemeLayoutHelper.mutedTextColor, false);
        body.setTextDirection(View.TEXT_DIRECTION_LTR);
        body.setTextIsSelectable(true);
        body.setGravity(Gravity.LEFT);
        // At most 18 lines are visible here, but the full report string is still handed to the
        // share action.
        body.setMaxLines(18);
        body.setBackground(ui.createRoundedDrawable(16f, ThemeLayoutHelper.surfaceColor, ThemeLayoutHelper.strokeColor));
        body.setPadding(ui.dpToPx(12f), ui.dpToPx(12f), ui.dpToPx(12f), ui.dpToPx(12f));
        ((LinearLayout) pageViews.content).addView(body, ui.createTopMarginParams(12));
        ui.addPrimaryButton((LinearLayout) pageViews.content, "مشاركة التقرير", R.drawable.ic_share, new ActionRunnable(activity, 6, report));
        // As in the fallback, the secondary continue button is added only for a non-null restart.
        if (restart != null)
            ui.addSecondaryButton((LinearLayout) pageViews.content, "متابعة", R.drawable.ic_arrow_back, restart);
        activity.setContentView((LinearLayout) pageViews.root);
    }
}
