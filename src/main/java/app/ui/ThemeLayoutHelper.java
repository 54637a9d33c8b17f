/*
 * Builds an Android interface entirely in code: a static colour palette for light or dark mode,
 * shared typefaces, and factory methods for layouts, drawables, buttons, cards, input fields,
 * selection lists, dialogs and toasts. Each instance belongs to one activity and turns dp into
 * pixels with its density. The constructor re-runs applyTheme for that activity's night mode, so
 * the shared colours follow the most recently constructed helper. Most builders append the new
 * view to a caller's LinearLayout with top-margin params and return it. Selection lists keep their
 * rows in a SelectionState and are redrawn through each row's view tag.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ly.lsat.subscriber.R;

import action.DialogRunnable;
import widget.AnimationUpdater;
import attach.AttachStateListener;
import compat.Api28Impl;
import app.form.InputField;
import app.form.RefreshListener;
import options.OptionPickAction;
import page.PageSheet;
import selection.SelectionState;
import app.runtime.WindowStatusRunnable;
import windowcompat.Api30Impl;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * Holds one activity, its density and three typefaces, while every colour value is static and
 * shared across instances. Views built after an applyTheme call pick up the new palette, but views
 * already built keep the colours copied into their drawables.
 */
public final class ThemeLayoutHelper {

    /**
     * Context for every view, drawable and resource lookup made by the builders; its window is
     * also read for flags and for the decor view.
     */
    public final Activity activity;
    /**
     * Display density from the activity's metrics; dpToPx multiplies by it, so at 2.75 a value of
     * 16 dp becomes 44 px.
     */
    public final float density;

    /**
     * Set only by applyTheme; showToast and applySystemBars read it to pick colours that suit the
     * current palette.
     */
    public static boolean darkMode;

    /**
     * Palette slots below are reassigned together by applyTheme; none is final, and each builder
     * reads them at the moment it makes a view.
     */
    public static int primaryColor;
    public static int accentColor;

    public static int textPrimaryColor;
    public static int textSecondaryColor;

    public static int hintColor;

    public static int pageBackgroundColor;
    public static int cardColor;
    public static int surfaceColor;

    public static int borderColor;

    public static int textColor;
    public static int mutedTextColor;
    public static int outlineColor;
    public static int strokeColor;
    public static int dividerColor;
    public static int handleColor;

    public static int successColor;
    public static int successTintColor;
    public static int errorColor;

    public static int chipColor;
    public static int highlightColor;

    public static int warnColor;
    public static int dangerColor;

    public static int infoColor;

    /**
     * All three faces come from the shared cache filled in the constructor; createTextView chooses
     * among them by size and weight.
     */
    public final Typeface typefaceRegular;
    public final Typeface typefaceMedium;
    public final Typeface typefaceBold;

    /**
     * Ripple overlay used when selection rows and option rows are redrawn.
     */
    private static final int RIPPLE_COLOR = 0x1F5B16A8;

    // Until the screen sets its own busy check, taps always go through.
    public BusyCheck busyCheck = new NeverBusy();
    static {
        // Runs once at class load so the static colours hold the light palette before any
        // constructor or static builder such as createCircleDrawable reads them.
        applyTheme(false);
    }
    /**
     * Needs a live activity: resources, configuration, assets and display metrics are all read
     * here, and the shared palette is switched to match the activity's night mode.
     */
    public ThemeLayoutHelper(Activity activity) {
        this.activity = activity;

        // Masking uiMode keeps only the night bits; any value other than UI_MODE_NIGHT_YES,
        // including the undefined state, selects the light palette.
        boolean isDark =
                (activity.getResources()
                        .getConfiguration()
                        .uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;

        // Rewrites the shared static colours, so it also changes what other helpers and the static
        // builders use from now on.
        applyTheme(isDark);

        Typeface[] loadedFonts;
        // Fonts are loaded once and shared by all instances
        synchronized (ApiUtils.class) {
            // The lock on ApiUtils.class makes the check and the fill one step, so two activities
            // created at once load the fonts a single time and then share the same array.
            loadedFonts = ApiUtils.loadedFonts;
            if (loadedFonts == null) {
                try {
                    loadedFonts = new Typeface[3];
                    // All three slots receive the same bundled face, so regular, medium and bold
                    // text all render with it whenever the asset loads.
                    Typeface bundled = Typeface.createFromAsset(
                            activity.getAssets(), "fonts/IBMPlexSansArabic-Bold.ttf");
                    loadedFonts[0] = bundled;
                    loadedFonts[1] = bundled;
                    loadedFonts[2] = bundled;
                    ApiUtils.loadedFonts = loadedFonts;
                } catch (RuntimeException e) {
                    // Reached when reading the asset throws a RuntimeException; ApiUtils.loadFonts
                    // gets the next try, and a null result drops through to the platform
                    // sans-serif family.
                    loadedFonts = ApiUtils.loadFonts(activity);
                    if (loadedFonts == null) {
                        Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
                        // From API 28 the Api28Impl helpers derive the three weights from one base
                        // face; older releases build them from family names and the BOLD style.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            loadedFonts = new Typeface[]{
                                    Api28Impl.toRegular(base),
                                    Api28Impl.toMedium(base),
                                    Api28Impl.toBold(base)};
                        } else {
                            loadedFonts = new Typeface[]{
                                    base,
                                    Typeface.create("sans-serif-medium", Typeface.NORMAL),
                                    Typeface.create(base, Typeface.BOLD)};
                        }
                    }
                    // The fallback result is cached too, so later constructions skip the failed
                    // asset read.
                    ApiUtils.loadedFonts = loadedFonts;
                }
            }
        }

        // Slot order in the cached array is regular, medium, bold, and each path above builds it
        // in that order.
        typefaceRegular = loadedFonts[0];
        typefaceMedium = loadedFonts[1];
        typefaceBold = loadedFonts[2];

        density =
                activity.getResources()
                        .getDisplayMetrics()
                        .density;
    }

    // ==== Theme ====

    public static void applyTheme(boolean dark) {

        // Assigns every palette slot in one pass. Callers who switch modes at runtime must rebuild
        // their views, since existing drawables hold copies of the old values.
        darkMode = dark;

        if (dark) {

            // Brand
            primaryColor = 0xFFA77BEB;
            accentColor = 0xFF2A1F3D;

            // Text
            textPrimaryColor = 0xFFDCC8FF;
            textSecondaryColor = 0xFFD8B46E;
            hintColor = 0xFF2C2517;

            // Surface
            pageBackgroundColor = 0xFF0E0A15;
            cardColor = 0xFF19131F;
            surfaceColor = 0xFF211A29;

            // Border
            borderColor = 0xFF2A2233;

            // Text
            textColor = 0xFFF1EDF7;
            mutedTextColor = 0xFFA9A1B6;
            outlineColor = 0xFF8E869C;
            strokeColor = 0xFF2E2638;
            dividerColor = 0xFF342B40;
            handleColor = 0xFF4A4157;

            // Status
            successColor = 0xFF46C495;
            successTintColor = 0xFF12291F;
            errorColor = 0xFFFF8273;

            // Surface
            chipColor = 0xFF3A1A18;
            highlightColor = 0xFFF2AE4B;

            // Status
            warnColor = 0xFF33250F;
            dangerColor = 0xFF79B2F2;

            // Status
            infoColor = 0xFF13233A;

        } else {

            // Brand
            primaryColor = 0xFF6024AF;
            accentColor = 0xFFF1EAFB;

            // Text
            textPrimaryColor = 0xFF240A4D;
            textSecondaryColor = 0xFF96702B;
            hintColor = 0xFFF8F1E2;

            // Surface
            pageBackgroundColor = 0xFFF7F5FA;
            cardColor = 0xFFFFFFFF;
            surfaceColor = 0xFFFAF8FD;

            // Border
            borderColor = 0xFFF0ECF5;

            // Text
            textColor = 0xFF1B1530;
            mutedTextColor = 0xFF686174;
            outlineColor = 0xFF797184;
            strokeColor = 0xFFECE7F3;
            dividerColor = 0xFFE9E4F0;
            handleColor = 0xFFDCD5E4;

            // Status
            successColor = 0xFF12805C;
            successTintColor = 0xFFE3F5EC;
            errorColor = 0xFFC0392B;

            // Surface
            chipColor = 0xFFFBEAE8;
            highlightColor = 0xFFB26A00;

            // Status
            warnColor = 0xFFFFF3E0;
            dangerColor = 0xFF1565C0;

            // Status
            infoColor = 0xFFE5EFFB;
        }
    }

    /**
     * Rounds to the nearest whole pixel: 18 dp at density 2.75 is 49.5, which Math.round makes 50,
     * while 0.5 dp at density 0.75 gives 0.375 and rounds to 0.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * density);
    }

    /**
     * Plain vertical stack with no padding, background or layout params; callers add those.
     */
    public final LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Horizontal rows centre their children vertically by default; several callers override this
     * with TOP gravity.
     */
    public final LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * The corner radius is converted to whole pixels first. A 1 dp stroke is added only when
     * strokeColor is non-zero, so passing Color.TRANSPARENT, which is 0, yields a fill with no
     * border.
     */
    public final GradientDrawable createRoundedDrawable(float radiusDp, int color, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dpToPx(radiusDp));
        if (strokeColor != 0) {
            shape.setStroke(dpToPx(1f), strokeColor);
        }
        return shape;
    }

    /**
     * Overwrites any existing stroke with a fixed 1 dp translucent border; addPrimaryButton
     * applies it to its gradient.
     */
    public final void applyStroke(GradientDrawable shape) {
        shape.setStroke(dpToPx(1f), 0x80E9D5A4);
    }

    /**
     * The varargs become the gradient stops, in order, along the given orientation, and the radius
     * applies to all four corners.
     */
    public final GradientDrawable createGradientDrawable(
            float radiusDp, GradientDrawable.Orientation orientation, int... colors) {
        GradientDrawable shape = new GradientDrawable(orientation, colors);
        shape.setCornerRadius(dpToPx(radiusDp));
        return shape;
    }

    /**
     * Oval fill with no size of its own; it takes the bounds of the view it backs, so a square
     * view gives a circle.
     */
    public static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    /**
     * With a null mask the ripple is bounded by the content drawable's shape, such as the rounded
     * or oval fill passed in.
     */
    public static RippleDrawable createRippleDrawable(GradientDrawable content, int rippleColor) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    /**
     * Builds a square badge with a centred icon. Rounded badges use a radius of 0.32 of their
     * size, so 44 dp gives 14.08 dp and 56 dp gives 17.92 dp; circular ones use an oval. The badge
     * carries LinearLayout params of sizeDp square, which a caller replaces by passing its own
     * params to addView.
     */
    public final FrameLayout createIconBadge(
            int iconRes, int iconTintColor, int backgroundColor, int sizeDp, int iconSizeDp, boolean circular) {

        FrameLayout badge = new FrameLayout(activity);
        GradientDrawable badgeBackground =
                circular
                        ? createCircleDrawable(backgroundColor)
                        : createRoundedDrawable(sizeDp * 0.32f, backgroundColor, 0);

        badge.setBackground(badgeBackground);

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(iconTintColor));
        // Decorative: the icon is hidden from accessibility services, so any spoken label belongs
        // on the surrounding row or button.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        badge.addView(
                icon,
                new FrameLayout.LayoutParams(
                        dpToPx(iconSizeDp),
                        dpToPx(iconSizeDp),
                        Gravity.CENTER));

        badge.setLayoutParams(
                new LinearLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp)));

        return badge;
    }

    /**
     * Starts from a plain badge with a white icon and a transparent fill, then swaps the fill for
     * a top-left to bottom-right gradient with the same 0.32 radius and lifts it 3 dp.
     */
    public final FrameLayout createGradientBadge(int iconRes, int sizeDp, int iconSizeDp, int... colors) {

        FrameLayout badge =
                createIconBadge(iconRes, Color.WHITE, Color.TRANSPARENT, sizeDp, iconSizeDp, false);

        GradientDrawable gradient = createGradientDrawable(
                        sizeDp * 0.32f, GradientDrawable.Orientation.TL_BR, colors);

        badge.setBackground(gradient);
        badge.setElevation(dpToPx(3f));

        return badge;
    }

    /**
     * Tinted decorative icon, sizeDp square. The LinearLayout params it carries are replaced when
     * a caller adds it with its own params, as addRowItem does for its chevron.
     */
    public final ImageView createIcon(int iconRes, int tintColor, int sizeDp) {
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(tintColor));
        icon.setLayoutParams(
                new LinearLayout.LayoutParams(dpToPx(sizeDp), dpToPx(sizeDp)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * The radius, size and padding arguments all go through dpToPx, so they are dp values;
     * createSheet passes 14, 44 and 3. Unlike the other icon builders, this one gives its image a
     * content description.
     */
    public final ImageView createLogo(float radius, int sizePx, int paddingPx) {
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.ic_logo);
        // Arabic accessibility label for the logo image.
        logo.setContentDescription("شعار واحة");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Passing Color.TRANSPARENT as the stroke leaves the white tile without a border.
        logo.setBackground(createRoundedDrawable(radius, Color.WHITE, Color.TRANSPARENT));
        logo.setPadding(dpToPx(paddingPx), dpToPx(paddingPx), dpToPx(paddingPx), dpToPx(paddingPx));
        logo.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(sizePx), dpToPx(sizePx)));
        return logo;
    }

    /**
     * Circular white-tinted icon button for the header bar. A 44 dp square with 10 dp padding on
     * each side leaves 24 dp for the icon, drawn over a translucent white circle with a stronger
     * ripple.
     */
    public final ImageView createIconButton(int iconRes, String description, Runnable onClick) {
        ImageView button = new ImageView(activity);
        button.setImageResource(iconRes);
        button.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        button.setContentDescription(description);
        button.setPadding(dpToPx(10f), dpToPx(10f), dpToPx(10f), dpToPx(10f));
        button.setBackground(createRippleDrawable(createCircleDrawable(0x22FFFFFF), 0x44FFFFFF));
        button.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(44f), dpToPx(44f)));
        setClickFeedback(button, onClick);
        return button;
    }

    /**
     * Marks the view clickable and focusable, adds the press-scale animation and installs the
     * listener, replacing any click listener set earlier. A later setOnClickListener call replaces
     * this one in turn, as showAlertDialog does.
     */
    public final void setClickFeedback(View view, Runnable action) {
        view.setClickable(true);
        view.setFocusable(true);
        addPressAnimator(view);
        view.setOnClickListener(new ActionClickListener(this, 3, action));
    }

    /**
     * StateListAnimator uses the first state set that matches. The pressed entry must therefore
     * come before the empty set, which matches every state and returns the view to full size.
     */
    public static void addPressAnimator(View view) {
        StateListAnimator animator = new StateListAnimator();
        // Pressed: shrink to 97% over 90 ms.
        animator.addState(
                new int[] {android.R.attr.state_pressed},
                createScaleAnimator(view, 0.97f, 90));
        // Any other state: grow back to 100% over a slower 160 ms.
        animator.addState(
                new int[] {},
                createScaleAnimator(view, 1f, 160));
        view.setStateListAnimator(animator);
    }

    /**
     * Animates scaleX and scaleY together from their current values to the same target, easing out
     * so the motion slows at the end.
     */
    public static ObjectAnimator createScaleAnimator(View view, float scale, long duration) {

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                view, PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));

        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Full width, wrap-content height, with only a top margin; callers add side or bottom margins
     * to the returned object when needed.
     */
    public final LinearLayout.LayoutParams createTopMarginParams(int topMarginDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin = dpToPx(topMarginDp);
        return params;
    }

    /**
     * Zero width plus weight 1 lets the view take whatever horizontal space is left after its
     * siblings in a horizontal LinearLayout.
     */
    public static LinearLayout.LayoutParams createWeightedParams() {
        return new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
    }

    /**
     * Elevation is set in whole pixels. On API 28 and later, Api28Impl is also called to tint the
     * ambient and spot shadows.
     */
    public final void setElevationDp(View view, float elevationDp) {
        view.setElevation(dpToPx(elevationDp));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Api28Impl.tintAmbientShadow(view);
            Api28Impl.tintSpotShadow(view);
        }
    }

    /**
     * Staggers the first ten children by 40 ms each, so the delays run 0, 40, and so on up to 360
     * ms. Children from the eleventh on are not touched and keep their current alpha and position.
     */
    public final void animateChildrenIn(LinearLayout container) {
        int maxAnimated = Math.min(container.getChildCount(), 10);
        for (int i = 0; i < maxAnimated; i++) {
            View child = container.getChildAt(i);
            fadeIn(child, i * 40L);
        }
    }

    /**
     * Makes the view fully transparent and 18 dp lower at once, then animates both back over 380
     * ms after the given delay. Calling it on a visible view makes that view blink out and fade
     * back.
     */
    public final void fadeIn(View view, long delay) {
        view.setAlpha(0f);
        view.setTranslationY(dpToPx(18f));

        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(380)
                .setInterpolator(new DecelerateInterpolator(2f))
                .start();
    }

    /**
     * Builds a page skeleton and returns its parts in a PageSheet. The right-to-left root holds,
     * in order, the gradient header sheet, a thin indeterminate progress bar, a weighted scroll
     * view around the content column, and a hidden footer card. Callers fill page.content and
     * page.footer and show the progress bar or footer as needed.
     */
    public final PageSheet createSheet(
            String title, String subtitle, int backIconRes, Runnable onBack, boolean showLogo) {

        PageSheet page = new PageSheet(9);

        // Forcing RTL on the root flips start and end margins in every child, so marginStart sits
        // on the right.
        page.root = createVerticalLayout();
        ((LinearLayout) page.root).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ((LinearLayout) page.root).setBackgroundColor(pageBackgroundColor);

        page.sheet = createVerticalLayout();
        // The header fill runs from top-right to bottom-left and ends in the current primaryColor,
        // so its last stop follows the palette.
        GradientDrawable headerFill =
                new GradientDrawable(GradientDrawable.Orientation.TR_BL, new int[]{
                        0xFF240A4D, 0xFF3F1288,
                        primaryColor
                });
        float headerRadius = dpToPx(28f);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two bottom corners are rounded, by 28 dp.
        headerFill.setCornerRadii(
                new float[]{0, 0, 0, 0, headerRadius, headerRadius, headerRadius, headerRadius});

        // The ArcWaveDrawable layer is drawn over the gradient fill.
        LayerDrawable headerBackground = new LayerDrawable(
                new Drawable[]{headerFill, new ArcWaveDrawable(this, false)});

        ((LinearLayout) page.sheet).setBackground(headerBackground);
        ((LinearLayout) page.sheet).setElevation(dpToPx(4f));
        ((LinearLayout) page.sheet).setClipToOutline(true);
        ((LinearLayout) page.sheet).setPadding(dpToPx(16f), dpToPx(10f), dpToPx(16f), dpToPx(18f));

        LinearLayout headerRow = createHorizontalLayout();

        // A back action takes priority: when onBack is given, the logo is left out even if
        // showLogo is true. With neither, the header row starts with the titles.
        if (onBack != null) {

            ImageView backButton =
                    createIconButton(backIconRes, "رجوع", onBack);

            headerRow.addView(backButton);

        } else if (showLogo) {
            headerRow.addView(createLogo(14, 44, 3));
        }

        LinearLayout titles = createVerticalLayout();
        // At 19 sp and bold, the title gets the bold face, since createTextView switches to it
        // from 17 sp.
        TextView titleText =
                createTextView(title, 19f, Color.WHITE, true);

        // A single line with an ellipsis keeps the header height fixed for long titles.
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        titles.addView(titleText);
        // A null subtitle omits the line, but an empty one still adds an empty TextView.
        if (subtitle != null) {

            TextView subtitleText =
                    createTextView(subtitle, 12.5f, 0xFFE9D5A4, false);

            subtitleText.setMaxLines(1);
            subtitleText.setEllipsize(TextUtils.TruncateAt.END);

            titles.addView(subtitleText);
        }

        LinearLayout.LayoutParams titleParams = createWeightedParams();
        titleParams.setMarginStart(dpToPx(12f));
        headerRow.addView(titles, titleParams);
        headerRow.setTag("bar");

        ((LinearLayout) page.sheet).addView(headerRow, createTopMarginParams(0));

        LinearLayout extraContainer = createVerticalLayout();
        ((LinearLayout) page.sheet).addView(extraContainer, createTopMarginParams(0));

        ((LinearLayout) page.root).addView((LinearLayout) page.sheet, createTopMarginParams(0));

        // Created hidden; because it is indeterminate, showing it needs only a visibility change.
        page.progressBar =
                new ProgressBar(
                        activity,
                        null,
                        android.R.attr.progressBarStyleHorizontal);

        ((ProgressBar) page.progressBar).setIndeterminate(true);

        ((ProgressBar) page.progressBar).setIndeterminateTintList(
                ColorStateList.valueOf(0xFFC9A55C));

        ((ProgressBar) page.progressBar).setVisibility(View.GONE);

        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(4f));

        progressParams.leftMargin = dpToPx(24f);
        progressParams.rightMargin = dpToPx(24f);
        // A negative top margin of 2 dp pulls the 4 dp bar up so it overlaps the bottom edge of
        // the header.
        progressParams.topMargin = -dpToPx(2f);

        ((LinearLayout) page.root).addView((ProgressBar) page.progressBar, progressParams);

        // Added below with height 0 and weight 1, so it fills the space between header and footer.
        // fillViewport stretches short content to the visible height, and clipToPadding false lets
        // children draw into any padding the scroll view is given.
        page.scroll =
                new ScrollView(activity);

        ((ScrollView) page.scroll).setFillViewport(true);
        ((ScrollView) page.scroll).setClipToPadding(false);
        ((ScrollView) page.scroll).setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((ScrollView) page.scroll).setVerticalScrollBarEnabled(false);

        // The 28 dp bottom padding is read back below as the content base handed to the insets
        // listener.
        page.content =
                createVerticalLayout();

        ((LinearLayout) page.content).setPadding(
                dpToPx(16f),
                dpToPx(10f),
                dpToPx(16f),
                dpToPx(28f));

        ((ScrollView) page.scroll).addView((LinearLayout) page.content);

        ((LinearLayout) page.root).addView(
                (ScrollView) page.scroll,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1f));

        // The footer is a rounded, elevated card added after the scroll view, so it stays below
        // the scrolling area. It starts GONE and takes no space until shown.
        page.footer =
                createHorizontalLayout();

        ((LinearLayout) page.footer).setBackground(
                createRoundedDrawable(
                        28f,
                        cardColor,
                        borderColor));

        setElevationDp((LinearLayout) page.footer, 14f);

        ((LinearLayout) page.footer).setVisibility(View.GONE);

        LinearLayout.LayoutParams footerParams =
                createTopMarginParams(0);

        footerParams.leftMargin = dpToPx(14f);
        footerParams.rightMargin = dpToPx(14f);
        footerParams.bottomMargin = dpToPx(10f);

        ((LinearLayout) page.root).addView((LinearLayout) page.footer, footerParams);

        // Both values are read before any insets are applied and passed to the listener along with
        // the page, giving it the unpadded header top and content bottom.
        int initialTop =
                ((LinearLayout) page.sheet).getPaddingTop();

        int contentBottomPadding =
                ((LinearLayout) page.content).getPaddingBottom();

        ((LinearLayout) page.root).setOnApplyWindowInsetsListener(
                new WindowInsetsListener(
                        this,
                        page,
                        initialTop,
                        contentBottomPadding));

        return page;
    }

    /** Returns left, top, right and bottom system-bar insets, then the keyboard height. */
    public final int[] getSystemInsets(WindowInsets insets) {

        // API 30 offers typed insets. Display cutouts are merged into the bar insets so content
        // also avoids notches, and the keyboard height comes separately from the ime type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            Insets systemBars =
                    insets.getInsets(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout());

            Insets ime =
                    insets.getInsets(
                            WindowInsets.Type.ime());

            return new int[]{
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom,
                    ime.bottom
            };

        } else {

            // Before API 30 the keyboard is folded into the single system-window bottom inset.
            int basicBottom =
                    insets.getSystemWindowInsetBottom();

            // A bottom inset this large is taken to be the keyboard
            boolean imeVisible =
                    basicBottom > dpToPx(120f);

            // At density 2.75 the threshold is 330 px. A bottom inset of 800 px reports bottom 0
            // and keyboard 800, while a 132 px navigation bar reports bottom 132 and keyboard 0.
            return new int[]{
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),

                    imeVisible ? 0 : basicBottom,

                    imeVisible ? basicBottom : 0
            };
        }
    }

    /**
     * Base for all filled buttons: bold 15.5 sp text, which selects the medium face, centred in a
     * box at least 58 dp tall. An iconRes of 0, or one whose drawable cannot be loaded, gives a
     * text-only button.
     */
    public final TextView createButton(int iconRes, int textColor, String text) {
        TextView button = createTextView(text, 15.5f, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dpToPx(58f));
        button.setPadding(dpToPx(18f), dpToPx(10f), dpToPx(18f), dpToPx(10f));

        if (iconRes != 0) {
            Drawable buttonIcon = activity.getDrawable(iconRes);
            if (buttonIcon != null) {
                // mutate gives this button its own drawable state, so tinting it does not recolour
                // other users of the same resource.
                buttonIcon = buttonIcon.mutate();
                buttonIcon.setTint(textColor);
                // Compound drawables are drawn at their existing bounds, so the 20 dp square must
                // be set before the icon is attached at the start side.
                buttonIcon.setBounds(0, 0, dpToPx(20f), dpToPx(20f));
                button.setCompoundDrawablesRelative(buttonIcon, null, null, null);
                button.setCompoundDrawablePadding(dpToPx(8f));
            }
        }
        return button;
    }

    /**
     * Full-width primary action with a fixed gradient, the translucent stroke, a white ripple and
     * 4 dp elevation, appended 14 dp below the container's previous child. The TextView is
     * returned so callers can change its text or listener.
     */
    public final TextView addPrimaryButton(LinearLayout container, String text, int iconRes, Runnable onClick) {
        TextView button = createButton(iconRes, Color.WHITE, text);
        GradientDrawable background = createGradientDrawable(
                18f, GradientDrawable.Orientation.RIGHT_LEFT, 0xFF240A4D, 0xFF3F1288, 0xFF7B33D6);
        applyStroke(background);
        button.setBackground(createRippleDrawable(background, 0x40FFFFFF));
        setElevationDp(button, 4f);
        setClickFeedback(button, onClick);
        container.addView(button, createTopMarginParams(14));
        return button;
    }

    /**
     * Secondary action: primary-coloured text and icon on an accent fill, with no stroke and no
     * elevation.
     */
    public final TextView addSecondaryButton(LinearLayout container, String text, int iconRes, Runnable onClick) {
        TextView button = createButton(iconRes, primaryColor, text);
        GradientDrawable background = createRoundedDrawable(16f, accentColor, Color.TRANSPARENT);
        button.setBackground(createRippleDrawable(background, 0x335B16A8));
        setClickFeedback(button, onClick);
        container.addView(button, createTopMarginParams(14));
        return button;
    }

    /**
     * Always shows the v2_close icon in errorColor on a chipColor fill, and unlike the other
     * button builders it returns nothing.
     */
    public final void addOutlinedButton(LinearLayout container, String text, Runnable onClick) {
        TextView button = createButton(R.drawable.v2_close, errorColor, text);
        GradientDrawable outlineDrawable = createRoundedDrawable(16f, chipColor, Color.TRANSPARENT);
        button.setBackground(createRippleDrawable(outlineDrawable, 0x33C0392B));
        setClickFeedback(button, onClick);
        container.addView(button, createTopMarginParams(14));
    }

    /**
     * Fixed gradient whose last stop is the palette's hintColor, with dark text on top and a white
     * ripple.
     */
    public final void addDangerButton(LinearLayout container, String text, int iconRes, Runnable onClick) {
        TextView button = createButton(iconRes, 0xFF240A4D, text);
        GradientDrawable dangerDrawable = createGradientDrawable(
                18f, GradientDrawable.Orientation.RIGHT_LEFT, 0xFFC9A55C, 0xFFE9D5A4, hintColor);
        button.setBackground(createRippleDrawable(dangerDrawable, 0x40FFFFFF));
        setElevationDp(button, 4f);
        setClickFeedback(button, onClick);
        container.addView(button, createTopMarginParams(14));
    }

    /**
     * Rounded, bordered card with 18 dp padding. It is added to parent before being returned, so
     * callers fill it in place.
     */
    public final LinearLayout addCard(LinearLayout parent, int topMarginDp) {
        LinearLayout card = createVerticalLayout();
        card.setBackground(createRoundedDrawable(24f, cardColor, borderColor));
        setElevationDp(card, 3f);
        card.setPadding(dpToPx(18f), dpToPx(18f), dpToPx(18f), dpToPx(18f));
        parent.addView(card, createTopMarginParams(topMarginDp));
        return card;
    }

    /**
     * Chooses the face from the bold flag and the size: bold at 17 sp or more takes typefaceBold,
     * bold below that takes typefaceMedium, and non-bold always takes typefaceRegular. A 12 sp
     * chip is medium and a 19 sp title is bold.
     */
    public final TextView createTextView(String text, float textSizeSp, int textColor, boolean bold) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        Typeface typeface = bold
                ? (textSizeSp >= 17f ? typefaceBold : typefaceMedium)
                : typefaceRegular;
        textView.setTypeface(typeface);
        textView.setIncludeFontPadding(true);
        // Adds 3 dp between lines on top of the font's own spacing, with no multiplier change.
        textView.setLineSpacing(dpToPx(3f), 1f);
        return textView;
    }

    /**
     * Pill-shaped label: GradientDrawable limits the 40 dp radius to half the view's height, so a
     * short chip gets fully round ends.
     */
    public final TextView createChip(int textColor, int backgroundColor, String text) {
        TextView chip = createTextView(text, 12f, textColor, true);
        chip.setBackground(createRoundedDrawable(40f, backgroundColor, Color.TRANSPARENT));
        chip.setPadding(dpToPx(11f), dpToPx(4f), dpToPx(11f), dpToPx(4f));
        chip.setGravity(Gravity.CENTER);
        return chip;
    }

    /**
     * Muted, non-bold note with 3 dp top padding, added with the parent's default params.
     */
    public final void addHintText(LinearLayout parent, String message) {
        TextView hint = createTextView(message, 13.5f, mutedTextColor, false);
        hint.setPadding(0, dpToPx(3f), 0, 0);
        parent.addView(hint);
    }

    /**
     * Horizontal card with a 22 dp icon and a text column. TOP gravity keeps the icon level with
     * the first line when the message wraps. Title and message are each optional; with both null,
     * the card holds only the icon.
     */
    public final LinearLayout addInfoCard(LinearLayout parent, int iconRes, int tintColor, int backgroundColor, String title, String message) {
        LinearLayout card = createHorizontalLayout();
        card.setGravity(Gravity.TOP);
        card.setBackground(createRoundedDrawable(18f, backgroundColor, Color.TRANSPARENT));
        card.setPadding(dpToPx(14f), dpToPx(14f), dpToPx(14f), dpToPx(14f));

        ImageView icon = createIcon(iconRes, tintColor, 22);
        card.addView(icon);

        LinearLayout texts = createVerticalLayout();
        if (title != null) {
            TextView titleText = createTextView(title, 14.5f, tintColor, true);
            texts.addView(titleText);
        }
        if (message != null) {
            TextView messageText = createTextView(message, 13f, textColor, false);
            // The message keeps textColor but at 85% opacity, softer than the title.
            messageText.setAlpha(0.85f);
            texts.addView(messageText);
        }
        LinearLayout.LayoutParams textParams = createWeightedParams();
        textParams.setMarginStart(dpToPx(10f));
        card.addView(texts, textParams);

        parent.addView(card, createTopMarginParams(12));
        return card;
    }

    /**
     * Tappable list row: icon badge, title and optional subtitle in a weighted column, an optional
     * value, then a chevron. Title and subtitle stop at two lines each. A subtitle that is null or
     * empty is skipped, while the value is skipped only when null.
     */
    public final LinearLayout addRowItem(
            LinearLayout parent,
            int iconRes, int iconTintColor, int iconBgColor,
            String title, String subtitle, String value, int valueColor, Runnable onClick) {

        LinearLayout row = createHorizontalLayout();
        row.setPadding(dpToPx(14f), dpToPx(12f), dpToPx(12f), dpToPx(12f));
        row.setMinimumHeight(dpToPx(76f));
        // The bordered rounded fill sits inside a ripple, so the press highlight is bounded by the
        // row's corners.
        row.setBackground(createRippleDrawable(createRoundedDrawable(20f, cardColor, borderColor), 0x1F5B16A8));
        setClickFeedback(row, onClick);
        setElevationDp(row, 2f);

        FrameLayout badge = createIconBadge(iconRes, iconTintColor, iconBgColor, 44, 22, false);
        row.addView(badge);

        LinearLayout texts = createVerticalLayout();
        TextView titleText = createTextView(title, 15f, textColor, true);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleText);

        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleText = createTextView(subtitle, 12.5f, mutedTextColor, false);
            subtitleText.setMaxLines(2);
            subtitleText.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(subtitleText);
        }

        LinearLayout.LayoutParams textParams = createWeightedParams();
        textParams.setMarginStart(dpToPx(12f));
        textParams.setMarginEnd(dpToPx(8f));
        row.addView(texts, textParams);

        if (value != null) {
            TextView valueText = createTextView(value, 14.5f, valueColor, true);
            // Forced left-to-right so numbers or Latin text in the value keep their order inside
            // the RTL page.
            valueText.setTextDirection(View.TEXT_DIRECTION_LTR);
            row.addView(valueText);
        }

        // Created at 18 dp, then added with fresh 18 dp params so a 4 dp start margin can be set;
        // those params replace the ones createIcon attached.
        ImageView chevron = createIcon(R.drawable.ic_chevron_left, outlineColor, 18);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dpToPx(18f), dpToPx(18f));
        chevronParams.setMarginStart(dpToPx(4f));
        row.addView(chevron, chevronParams);

        parent.addView(row, createTopMarginParams(10));
        return row;
    }

    /**
     * Section title with a 4 by 18 dp gradient rail at its start, added with 24 dp above it and 2
     * dp below.
     */
    public final void addSectionHeader(LinearLayout parent, String title) {
        LinearLayout headerRow = createHorizontalLayout();

        View rail = new View(activity);
        rail.setBackground(createGradientDrawable(2f, GradientDrawable.Orientation.TOP_BOTTOM, 0xFFE9D5A4, textSecondaryColor));
        headerRow.addView(rail, new LinearLayout.LayoutParams(dpToPx(4f), dpToPx(18f)));

        TextView titleText = createTextView(title, 17f, textColor, true);
        LinearLayout.LayoutParams textParams = createWeightedParams();
        textParams.setMarginStart(dpToPx(8f));
        headerRow.addView(titleText, textParams);

        LinearLayout.LayoutParams headerParams = createTopMarginParams(24);
        headerParams.bottomMargin = dpToPx(2f);
        headerParams.leftMargin = dpToPx(4f);
        headerParams.rightMargin = dpToPx(4f);
        parent.addView(headerRow, headerParams);
    }

    /**
     * A 1 dp full-width line in strokeColor, placed topMarginDp below the previous child; it ends
     * up with the params given to addView.
     */
    public final void addDivider(LinearLayout parent, int topMarginDp) {
        View divider = new View(activity);
        divider.setBackgroundColor(strokeColor);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1f)));

        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1f));
        dividerParams.topMargin = dpToPx(topMarginDp);
        parent.addView(divider, dividerParams);
    }

    /**
     * Vertical tile for addGridItems: a badge over a centred label, on a bordered card with a
     * ripple. The label keeps at least two lines, so tiles in one row match in height whether or
     * not their labels wrap. The tile is returned unattached, and addGridItems sets its final
     * params.
     */
    public final LinearLayout createTile(
            int iconRes, String label, int iconTintColor, int iconBgColor, Runnable onClick) {

        LinearLayout tile = createVerticalLayout();
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(dpToPx(12f), dpToPx(20f), dpToPx(12f), dpToPx(18f));
        tile.setBackground(createRippleDrawable(
                createRoundedDrawable(22f, cardColor, borderColor), 0x1F5B16A8));
        setElevationDp(tile, 2f);

        FrameLayout badge = createIconBadge(iconRes, iconTintColor, iconBgColor, 56, 26, false);
        tile.addView(badge);

        TextView labelText = createTextView(label, 13.5f, textColor, true);
        labelText.setGravity(Gravity.CENTER);
        labelText.setMinLines(2);
        labelText.setLayoutParams(createTopMarginParams(10));

        tile.addView(labelText);
        setClickFeedback(tile, onClick);
        return tile;
    }

    /**
     * Lays tiles out in rows of two, or three when the screen is at least 600 dp wide and the font
     * scale is at most 1.2. Each element must be a View. Each tile gets weight 1 and 5 dp side
     * margins, so the columns share the width evenly. An empty list adds nothing.
     */
    public final void addGridItems(LinearLayout parent, ArrayList tiles) {
        int columns = 2;
        if (activity.getResources()
                .getConfiguration()
                .screenWidthDp >= 600
                && activity.getResources()
                .getConfiguration()
                .fontScale <= 1.2f) {
            columns = 3;
        }

        LinearLayout rowLayout = null;
        for (int i = 0; i < tiles.size(); i++) {
            // A new row starts at every multiple of the column count; with 2 columns, indexes 0, 2
            // and 4 each open a row.
            if (i % columns == 0) {
                rowLayout = createHorizontalLayout();
                // Without baseline alignment, the tiles in a row line up at the top rather than by
                // their first line of text.
                rowLayout.setBaselineAligned(false);
                rowLayout.setGravity(Gravity.TOP);
                parent.addView(rowLayout, createTopMarginParams(10));
            }
            LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            tileParams.setMarginStart(dpToPx(5f));
            tileParams.setMarginEnd(dpToPx(5f));
            rowLayout.addView((View) tiles.get(i), tileParams);
        }

        // حشو الصف الأخير بعناصر فارغة للحفاظ على محاذاة الأعمدة
        if (rowLayout != null) {
            // For example, 7 tiles in 2 columns leave a remainder of 1, so one spacer fills the
            // second slot; 6 tiles leave 0 and add none.
            int remainder = tiles.size() % columns;
            if (remainder != 0) {
                for (int i = remainder; i < columns; i++) {
                    View spacer = new View(activity);
                    LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                    spacerParams.setMarginStart(dpToPx(5f));
                    spacerParams.setMarginEnd(dpToPx(5f));
                    rowLayout.addView(spacer, spacerParams);
                }
            }
        }
    }

    /**
     * Two-column grid of icon tiles for picking one option; returns the SelectionState holding the
     * tiles in order. iconRes must have at least as many entries as labels. An out-of-range
     * selectedIndex, such as -1, leaves every tile drawn unselected.
     */
    public final SelectionState addOptionGrid(
            LinearLayout parent, String[] labels, int[] iconRes, int selectedIndex) {

        SelectionState state = new SelectionState();
        state.selected = selectedIndex;

        LinearLayout rowLayout = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % 2 == 0) {
                rowLayout = createHorizontalLayout();
                rowLayout.setBaselineAligned(false);
                parent.addView(rowLayout, createTopMarginParams(10));
            }

            LinearLayout tile = createVerticalLayout();
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dpToPx(8f), dpToPx(14f), dpToPx(8f), dpToPx(12f));

            ImageView icon = createIcon(iconRes[i], primaryColor, 26);
            tile.addView(icon);

            TextView label = createTextView(labels[i], 13f, textColor, true);
            label.setGravity(Gravity.CENTER);
            tile.addView(label, createTopMarginParams(8));

            // updateSelectionTints reads this tag as an ImageView to recolour the icon, so the tag
            // must stay the icon.
            tile.setTag(icon);
            final int index = i;
            state.items.add(tile);
            // Each tile's listener receives the shared state and this tile's index; the final int
            // copy captures the loop value.
            setClickFeedback(tile, new ChannelItemUpdateTask(this, state, index, 1));

            LinearLayout.LayoutParams tileParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            tileParams.setMarginStart(dpToPx(5f));
            tileParams.setMarginEnd(dpToPx(5f));
            rowLayout.addView(tile, tileParams);
        }

        // Draws the initial selected and unselected looks once all tiles are in state.items.
        updateSelectionTints(state);
        return state;
    }

    /**
     * One-column radio list in which the first row starts selected. titles sets the row count and
     * values must be at least as long and non-null. subtitles may be null as a whole or per entry,
     * and empty entries are skipped.
     */
    public final SelectionState addRadioList(
            LinearLayout parent,
            String[] titles,
            String[] subtitles,
            String[] values) {

        SelectionState state = new SelectionState();
        state.selected = 0;

        for (int i = 0; i < titles.length; i++) {

            LinearLayout row = createHorizontalLayout();
            row.setPadding(dpToPx(14f), dpToPx(12f), dpToPx(14f), dpToPx(12f));
            row.setMinimumHeight(dpToPx(64f));

            // The 22 dp indicator has no background yet; updateSelectionBackgrounds draws its
            // ring.
            View indicator = new View(activity);

            row.addView(
                    indicator,
                    new LinearLayout.LayoutParams(
                            dpToPx(22f), dpToPx(22f)));

            // The badge's own 40 dp params are replaced by iconParams below, which add the 10 dp
            // start margin.
            FrameLayout icon =
                    createIconBadge(
                            R.drawable.ic_subscriber_channels,
                            primaryColor,
                            accentColor,
                            40, 20, true);

            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(
                            dpToPx(40f), dpToPx(40f));

            iconParams.setMarginStart(dpToPx(10f));
            row.addView(icon, iconParams);

            LinearLayout texts = createVerticalLayout();
            TextView titleText =
                    createTextView(titles[i], 15f, textColor, true);
            texts.addView(titleText);

            if (subtitles != null
                    && subtitles[i] != null
                    && !subtitles[i].isEmpty()) {
                TextView subtitleText =
                        createTextView(subtitles[i], 12.5f, mutedTextColor, false);
                texts.addView(subtitleText);
            }

            LinearLayout.LayoutParams textParams =
                    createWeightedParams();
            textParams.setMarginStart(dpToPx(12f));
            row.addView(texts, textParams);

            if (values[i] != null) {
                TextView valueText =
                        createTextView(values[i], 15f, textPrimaryColor, true);
                valueText.setTextDirection(View.TEXT_DIRECTION_LTR);
                row.addView(valueText);
            }

            state.items.add(row);
            // updateSelectionBackgrounds reads this tag as the indicator view. Rows made here must
            // be redrawn with that method, not with updateSelectionTints, whose ImageView cast
            // would fail on a plain View.
            row.setTag(indicator);
            final int index = i;
            setClickFeedback(row, new ChannelItemUpdateTask(this, state, index, 0));
            parent.addView(row, createTopMarginParams(10));
        }
        // Paints the first row as selected now that every row is registered.
        updateSelectionBackgrounds(state);
        return state;
    }

    /**
     * Redraws every tile in the state. The tile at state.selected gets an accent fill, a 2 dp
     * primaryColor stroke and a primaryColor icon; the rest get a card fill, a 1 dp strokeColor
     * stroke and a muted icon. Each item's tag must be an ImageView. Backgrounds are rebuilt on
     * every call, so they pick up the current palette.
     */
    public final void updateSelectionTints(SelectionState state) {

        for (int i = 0; i < state.items.size(); i++) {

            View item = (View) state.items.get(i);

            boolean selected = i == state.selected;

            GradientDrawable background =
                    createRoundedDrawable(
                            18f,
                            selected ? accentColor : cardColor,
                            Color.TRANSPARENT);

            // The helper was given a transparent stroke, so this call sets the real border width
            // and colour.
            background.setStroke(
                    dpToPx(selected ? 2f : 1f),
                    selected
                            ? primaryColor
                            : strokeColor);

            item.setBackground(
                    createRippleDrawable(
                            background,
                            RIPPLE_COLOR));

            ImageView icon =
                    (ImageView) item.getTag();

            icon.setImageTintList(
                    ColorStateList.valueOf(
                            selected ? primaryColor : mutedTextColor));
        }
    }
    /**
     * Same redraw as updateSelectionTints, with a 16 dp radius, but it styles the indicator view
     * held in each row's tag instead of an icon.
     */
    public final void updateSelectionBackgrounds(SelectionState state) {

        for (int i = 0; i < state.items.size(); i++) {

            View item = (View) state.items.get(i);

            boolean selected = i == state.selected;

            GradientDrawable background =
                    createRoundedDrawable(
                            16f,
                            selected
                                    ? accentColor
                                    : cardColor,
                            Color.TRANSPARENT);

            background.setStroke(
                    dpToPx(selected ? 2f : 1f),
                    selected
                            ? primaryColor
                            : strokeColor);

            item.setBackground(
                    createRippleDrawable(
                            background,
                            RIPPLE_COLOR));

            View indicator =
                    (View) item.getTag();

            GradientDrawable indicatorDrawable =
                    new GradientDrawable();

            indicatorDrawable.setShape(
                    GradientDrawable.OVAL);

            // On a 22 dp indicator, the selected 6 dp stroke leaves a 10 dp centre of cardColor,
            // which reads as a filled dot; unselected rows get a thin 2 dp outline ring.
            if (selected) {

                indicatorDrawable.setColor(
                        cardColor);

                indicatorDrawable.setStroke(
                        dpToPx(6f),
                        primaryColor);

            } else {

                indicatorDrawable.setColor(
                        cardColor);

                indicatorDrawable.setStroke(
                        dpToPx(2f),
                        outlineColor);
            }

            indicator.setBackground(
                    indicatorDrawable);
        }
    }

    /**
     * Shows message under the field and marks the field. The first call creates the error line
     * with a warning icon, inserts it just after the input box in that box's parent, and attaches
     * a FieldErrorWatcher; later calls reuse the stored view. The box's parent must be a
     * LinearLayout, as addInputField arranges.
     */
    public final void showFieldError(InputField field, String message) {
        LinearLayout card = (LinearLayout) ((LinearLayout) field.container).getParent();
        TextView errorText = (TextView) field.errorView;
        EditText input = (EditText) field.editText;
        LinearLayout inputBox = (LinearLayout) field.container;

        if (errorText == null) {
            errorText = createTextView("", 12.5f, errorColor, true);
            field.errorView = errorText;

            Drawable errorIcon = activity.getDrawable(R.drawable.ic_warning);
            if (errorIcon != null) {
                errorIcon = errorIcon.mutate();
                errorIcon.setTint(errorColor);
                errorIcon.setBounds(0, 0, dpToPx(15f), dpToPx(15f));
                errorText.setCompoundDrawablesRelative(errorIcon, null, null, null);
                errorText.setCompoundDrawablePadding(dpToPx(6f));
            }

            int position = card.indexOfChild(inputBox);
            // Index plus one puts the error directly under the input box, ahead of whatever
            // follows it in the card.
            card.addView(errorText, position + 1, createTopMarginParams(6));

            input.addTextChangedListener(new FieldErrorWatcher(this, field));
        }
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        // Replaces the box background with a chipColor fill and a 2 dp errorColor border; the
        // unfocused background saved on the field is left unchanged.
        GradientDrawable errorBorder = createRoundedDrawable(16f, chipColor, Color.TRANSPARENT);
        errorBorder.setStroke(dpToPx(2f), errorColor);
        inputBox.setBackground(errorBorder);
        // Focus moves to the field, and a long-press haptic plays on the box.
        input.requestFocus();
        inputBox.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    // ==== Input fields ====

    public final InputField addInputField(
            LinearLayout parent,
            String label,
            String hint,
            int inputType,
            int iconRes,
            boolean ltr) {

        // Adds a label, then a rounded input box holding an optional icon and a weighted EditText,
        // both directly into parent, and returns them wrapped in an InputField.
        // FocusBackgroundListener receives the two box drawables built here for focus changes. An
        // iconRes of 0 leaves the icon out.
        TextView labelText = createTextView(label, 13.5f, textColor, true);

        LinearLayout.LayoutParams labelParams =
                createTopMarginParams(16);

        // 8 dp below the label, with 16 dp above it, separates the field from the previous one.
        labelParams.bottomMargin = dpToPx(8f);
        parent.addView(labelText, labelParams);

        LinearLayout inputRow = createHorizontalLayout();

        GradientDrawable normalBackground =
                createRoundedDrawable(16f, surfaceColor, strokeColor);

        GradientDrawable focusedBackground =
                createRoundedDrawable(16f, cardColor, Color.TRANSPARENT);

        focusedBackground.setStroke(dpToPx(2f), primaryColor);

        inputRow.setBackground(normalBackground);
        inputRow.setPadding(dpToPx(14f), 0, dpToPx(14f), 0);
        inputRow.setMinimumHeight(dpToPx(56f));

        if (iconRes != 0) {
            inputRow.addView(createIcon(iconRes, primaryColor, 22));
        }

        EditText editText = new EditText(activity);

        // Removing the EditText's own background leaves the surrounding row to draw the only
        // border.
        editText.setBackground(null);
        editText.setHint(hint);
        editText.setHintTextColor(outlineColor);

        editText.setTextColor(textColor);
        editText.setTextSize(17f);

        editText.setTypeface(typefaceRegular);
        editText.setInputType(inputType);

        // Autofill is switched off for this input.
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        editText.setPadding(
                dpToPx(10f), dpToPx(14f),
                dpToPx(4f), dpToPx(14f));

        if (ltr) {

            // ltr forces left-to-right text, for values such as numbers or Latin text typed into
            // the RTL page.
            editText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // Multi-line input types grow from the top-start corner; every other type is limited to
        // one line.
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {

            editText.setGravity(Gravity.TOP | Gravity.START);

        } else {

            editText.setSingleLine(true);
        }

        inputRow.addView(editText, createWeightedParams());

        InputField inputField = new InputField(inputRow, editText);

        // The unfocused background is saved on the field as well as handed to the focus listener.
        inputField.normalBackground = normalBackground;

        editText.setOnFocusChangeListener(
                new FocusBackgroundListener(
                        inputField,
                        inputRow,
                        focusedBackground,
                        normalBackground));

        parent.addView(inputRow, createTopMarginParams(0));

        return inputField;
    }

    // Moves the page's scroll view into a pull-to-refresh container
    public final SwipeRefreshLayout wrapWithRefresh(
            PageSheet sheet, Runnable onRefresh) {

        // Places a SwipeRefreshLayout at the scroll view's index in root, with the same layout
        // params, so the weighted slot between header and footer is kept. The scroll view must
        // still be a direct child of root, as createSheet leaves it.
        SwipeRefreshLayout refreshLayout =
                new SwipeRefreshLayout(activity);

        refreshLayout.setColorSchemeColors(primaryColor, 0xFFC9A55C);

        refreshLayout.setProgressBackgroundColorSchemeColor(cardColor);

        // Index and params are read before the removal, because afterwards indexOfChild would
        // return -1.
        int scrollIndex = ((LinearLayout) sheet.root).indexOfChild((ScrollView) sheet.scroll);
        ViewGroup.LayoutParams scrollParams = ((ScrollView) sheet.scroll).getLayoutParams();
        ((LinearLayout) sheet.root).removeView((ScrollView) sheet.scroll);
        // Inside the refresh layout the scroll view fills it completely, and the old weighted
        // params now belong to the wrapper.
        refreshLayout.addView((ScrollView) sheet.scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout) sheet.root).addView(refreshLayout, scrollIndex, scrollParams);

        // RefreshListener receives the layout itself as well as the callback.
        refreshLayout.setOnRefreshListener(new RefreshListener(refreshLayout, 17, onRefresh));
        return refreshLayout;
    }

    /**
     * Centred placeholder card with a 72 dp circular badge and a title; the message line is added
     * only when non-null.
     */
    public final void addEmptyState(LinearLayout parent, int iconRes, String title, String message) {
        LinearLayout box = createVerticalLayout();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dpToPx(20f), dpToPx(34f), dpToPx(20f), dpToPx(34f));
        box.setBackground(createRoundedDrawable(22f, cardColor, strokeColor));

        box.addView(createIconBadge(iconRes, primaryColor, accentColor, 72, 34, true));

        TextView titleText = createTextView(title, 16f, textColor, true);
        titleText.setGravity(Gravity.CENTER);
        box.addView(titleText, createTopMarginParams(14));

        if (message != null) {
            TextView messageText = createTextView(message, 13f, mutedTextColor, false);
            messageText.setGravity(Gravity.CENTER);
            box.addView(messageText, createTopMarginParams(4));
        }

        parent.addView(box, createTopMarginParams(12));
    }

    // Placeholder blocks that pulse while content is loading
    public final void addSkeletonLoader(LinearLayout parent, int... heightsDp) {
        // Adds one placeholder block per height, each 12 dp below the last; the first block has a
        // 26 dp radius and the rest 20 dp. Passing no heights gives an empty box. The pulse
        // animator feeds an AnimationUpdater for the box and is handed to an AttachStateListener
        // on it; this method does not call start itself.
        LinearLayout box = createVerticalLayout();
        for (int i = 0; i < heightsDp.length; i++) {
            View shimmer = new View(activity);
            shimmer.setBackground(createRoundedDrawable(i == 0 ? 26f : 20f, dividerColor, Color.TRANSPARENT));
            LinearLayout.LayoutParams shimParams = new SizedLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(heightsDp[i]));
            shimParams.topMargin = dpToPx(12f);
            box.addView(shimmer, shimParams);
        }
        // Values run from 1 down to 0.45 over 750 ms and back again, repeating without end.
        ValueAnimator pulse = ValueAnimator.ofFloat(1f, 0.45f);
        pulse.setDuration(750);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new AnimationUpdater(box, 1));
        box.addOnAttachStateChangeListener(new AttachStateListener(3, pulse));
        parent.addView(box, createTopMarginParams(0));
    }

    // ==== Dialogs ====

    // Bottom sheet dialog wrapping the given content
    public final Dialog createDialog(LinearLayout content) {
        // Bottom-sheet dialog: content sits under a drag handle in an RTL card with rounded top
        // corners, wrapped in a ScrollView so tall content scrolls. The window is made full width,
        // pinned to the bottom, dimmed by half and animated like the keyboard. The dialog is
        // returned unshown so callers can add more views to content first.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout dialogRoot = createVerticalLayout();
        dialogRoot.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable dialogBackground = new GradientDrawable();
        dialogBackground.setColor(cardColor);
        float cornerRadius = dpToPx(28f);
        // The top-left and top-right pairs get the 28 dp radius, while the bottom corners stay
        // square against the screen edge.
        dialogBackground.setCornerRadii(
                new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0});
        dialogRoot.setBackground(dialogBackground);

        dialogRoot.setPadding(dpToPx(22f), dpToPx(12f), dpToPx(22f), dpToPx(18f));

        View handle = new View(activity);
        handle.setBackground(createRoundedDrawable(3f, handleColor, Color.TRANSPARENT));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                dpToPx(42f), dpToPx(5f));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dpToPx(14f);
        dialogRoot.addView(handle, handleParams);

        dialogRoot.addView(content, createTopMarginParams(0));

        ScrollView wrapper = new ScrollView(activity);
        wrapper.addView(dialogRoot);
        dialog.setContentView(wrapper);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded top corners show through instead of
            // the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.5f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The dialog inherits the activity's secure flag
            boolean isSecure = (activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SECURE) != 0;
            // Only added, never removed, so a dialog built from a secure activity stays secure.
            if (isSecure) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

            // The insets listener is attached only when a window exists, alongside the other
            // window settings.
            dialogRoot.setOnApplyWindowInsetsListener(new SystemInsetsPaddingListener(1, this));
        }

        return dialog;
    }

    public final void showAlertDialog(
            int iconRes, String title, String message,
            String confirmLabel, String cancelLabel, Runnable onConfirm) {

        // Confirm dialog: a circular badge, a centred title and message, a primary confirm button
        // and a plain text cancel line. Returns at once without building anything when the
        // activity is finishing or destroyed, so no dialog is attached to an activity that is
        // going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        LinearLayout content = createVerticalLayout();
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout badge =
                createIconBadge(
                        iconRes,
                        primaryColor,
                        accentColor,
                        60,
                        30,
                        true);

        content.addView(badge);

        TextView titleText =
                createTextView(title, 18f, textColor, true);

        titleText.setGravity(Gravity.CENTER);

        content.addView(
                titleText,
                createTopMarginParams(14));

        TextView messageText =
                createTextView(
                        message,
                        14.5f,
                        mutedTextColor,
                        false);

        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(dpToPx(3f), 1f);

        content.addView(
                messageText,
                createTopMarginParams(6));

        // The dialog is created before the buttons because their listeners need it. The buttons
        // are then added to content, which is already inside the dialog's view tree.
        Dialog dialog = createDialog(content);

        // addPrimaryButton installs a listener around DialogRunnable, but the setOnClickListener
        // chained on the returned button replaces it. Taps therefore go to the ActionClickListener
        // holding the dialog and onConfirm, and the press animation stays.
        addPrimaryButton(
                content,
                confirmLabel,
                0,
                new DialogRunnable(8))
                .setOnClickListener(
                        new ActionClickListener(
                                dialog,
                                4,
                                onConfirm));

        TextView cancelButton =
                createTextView(
                        cancelLabel,
                        15f,
                        mutedTextColor,
                        true);

        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setMinHeight(dpToPx(48f));

        // Cancel is a bare TextView with a direct listener, so it has no ripple and no press
        // animation.
        cancelButton.setOnClickListener(
                new DismissClickListener(dialog, 3));

        content.addView(
                cancelButton,
                createTopMarginParams(6));

        dialog.show();
    }

    // Message dialog whose icon follows the message's opening word
    public final void showMessageDialog(String message) {

        // One-button message dialog. A success prefix on the trimmed message gives the check icon
        // in success colours. Otherwise, one of two warning prefixes, or a warning word anywhere
        // in the text, gives the warning icon. Anything else gives the info icon. A null message
        // shows empty text with the info badge.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        LinearLayout content = createVerticalLayout();
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        // Null is read as empty, so the prefix checks below need no null guard.
        String safeMessage =
                message == null ? "" : message.trim();

        // Success is tested first, so a message that matches both rules shows as success.
        boolean isSuccess =
                safeMessage.startsWith("تم");

        boolean isWarning =
                safeMessage.startsWith("تعذر")
                        || safeMessage.startsWith("راجع")
                        || safeMessage.contains("غير");

        FrameLayout badge =
                createIconBadge(
                        isSuccess
                                ? R.drawable.ic_check_circle
                                : isWarning
                                ? R.drawable.ic_warning
                                : R.drawable.ic_info,
                        isSuccess
                                ? successColor
                                : isWarning
                                ? highlightColor
                                : primaryColor,
                        isSuccess
                                ? successTintColor
                                : isWarning
                                ? warnColor
                                : accentColor,
                        60,
                        30,
                        true);

        content.addView(badge);

        // The untrimmed message is shown; trimming is used only for the checks.
        TextView messageText =
                createTextView(
                        message == null
                                ? ""
                                : message,
                        15.5f,
                        textColor,
                        false);

        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(dpToPx(3f), 1f);

        content.addView(
                messageText,
                createTopMarginParams(14));

        Dialog dialog = createDialog(content);

        // As in showAlertDialog, the listener set by addPrimaryButton is replaced, here by a
        // DismissClickListener on the dialog.
        addPrimaryButton(
                content,
                "تمام",
                0,
                new DialogRunnable(21, dialog))
                .setOnClickListener(
                        new DismissClickListener(dialog, 2));

        dialog.show();
    }

    /**
     * Single-choice list dialog. Each row's OptionPickAction gets the dialog, the callback and the
     * row's index. The row at selectedIndex gets an accent fill, a thicker primary border,
     * stronger text colour and a check icon, and an out-of-range index marks no row.
     */
    public final void showOptionsDialog(String title, String[] options, int selectedIndex, IntConsumer onSelected) {

        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        LinearLayout content = createVerticalLayout();
        content.addView(createTextView(title, 19f, textColor, true));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = createVerticalLayout();
        scroll.addView(list);

        // Created before the rows because each row's action needs the dialog; the scroll view is
        // added to content after the loop.
        Dialog dialog = createDialog(content);

        for (int i = 0; i < options.length; i++) {
            boolean selected = i == selectedIndex;

            LinearLayout row = createHorizontalLayout();
            row.setPadding(dpToPx(14f), dpToPx(12f), dpToPx(14f), dpToPx(12f));
            row.setMinimumHeight(dpToPx(54f));

            GradientDrawable background =
                    createRoundedDrawable(16f, selected ? accentColor : surfaceColor, Color.TRANSPARENT);
            background.setStroke(dpToPx(selected ? 2f : 1f), selected ? primaryColor : strokeColor);
            row.setBackground(createRippleDrawable(background, RIPPLE_COLOR));

            row.addView(
                    createTextView(options[i], 15f, selected ? textPrimaryColor : textColor, true),
                    createWeightedParams());

            if (selected) {
                row.addView(createIcon(R.drawable.ic_check_circle, primaryColor, 20));
            }

            setClickFeedback(row, new OptionPickAction(dialog, onSelected, i));
            // The first row has no top margin, so the list starts flush under its 14 dp scroll
            // margin.
            list.addView(row, createTopMarginParams(i == 0 ? 0 : 8));
        }

        // Long lists scroll inside a capped height
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                options.length > 6
                        ? Math.min(dpToPx(380f), activity.getResources().getDisplayMetrics().heightPixels / 2)
                        : ViewGroup.LayoutParams.WRAP_CONTENT);
        // Above six options the list height is capped at the smaller of 380 dp and half the
        // screen. At density 2.75 on a 2340 px tall screen, 1045 px against 1170 px gives 1045 px.
        // Six or fewer options wrap their content.
        scrollParams.topMargin = dpToPx(14f);
        content.addView(scroll, scrollParams);

        TextView backButton = createTextView("رجوع", 15f, mutedTextColor, true);
        backButton.setGravity(Gravity.CENTER);
        backButton.setMinHeight(dpToPx(48f));
        // The back line's listener is given only the dialog, not onSelected.
        backButton.setOnClickListener(new DismissClickListener(dialog, 4));
        content.addView(backButton, createTopMarginParams(6));

        dialog.show();
    }

    // Short message floating over the bottom of the window
    public final void showToast(String message) {

        // Adds a pill-shaped label straight onto the decor view, 110 dp above the bottom, and
        // fades and slides it in over 220 ms. A ViewFadeOutTask with the toast and the decor view
        // is posted to run 2600 ms later. Each call adds its own view, so toasts shown close
        // together stack in the same spot. Does nothing when the activity is finishing or
        // destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Adding to the decor view places the toast above the page content without touching the
        // activity's own layout.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

        TextView toast = createTextView(message, 14f, darkMode ? textColor : Color.WHITE, true);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dpToPx(20f), dpToPx(12f), dpToPx(20f), dpToPx(12f));

        // Light mode gets a near-opaque dark pill with white text and no border; dark mode uses
        // surfaceColor with a strokeColor border and textColor.
        boolean dark = darkMode;
        toast.setBackground(createRoundedDrawable(
                40f, dark ? surfaceColor : 0xF21B1530, dark ? strokeColor : Color.TRANSPARENT));
        toast.setElevation(dpToPx(8f));
        toast.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dpToPx(110f);
        toastParams.leftMargin = dpToPx(24f);
        toastParams.rightMargin = dpToPx(24f);
        decorView.addView(toast, toastParams);

        toast.setAlpha(0f);
        toast.setTranslationY(dpToPx(16f));
        toast.animate().alpha(1f).translationY(0f).setDuration(220).start();
        toast.postDelayed(new ViewFadeOutTask(toast, decorView), 2600);
    }

    // Transparent status bar; light bar icons when requested
    public final void applySystemBars(boolean lightStatusBar) {
        // Makes the status bar transparent and sets the navigation bar colour. On API 30 and
        // later, Api30Impl lays content edge to edge and a WindowStatusRunnable posted to the
        // decor view applies the light-bar choice; earlier releases use the systemUiVisibility
        // flags below.
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        window.setStatusBarColor(Color.TRANSPARENT);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            Api30Impl.fitContentToEdges(window);
            // Posting defers this work to a later turn of the UI thread's message queue.
            decorView.post(new WindowStatusRunnable(window, lightStatusBar, 1));
        } else {
            // Layout-stable full-screen flags, plus the light status bar flag (0x2000)
            int uiFlags = lightStatusBar ? 9984 : 1792;
            // 0x10 requests light navigation bar icons
            decorView.setSystemUiVisibility(
                    sdk >= Build.VERSION_CODES.O_MR1 && !darkMode ? uiFlags | 0x10 : uiFlags);
        }
        // Dark mode gets a near-opaque dark bar. Light mode gets near-opaque white from API 27,
        // matching the condition that sets the light-icon flag above, and translucent black on
        // older releases.
        window.setNavigationBarColor(
                darkMode ? 0xF20E0A15 : sdk >= Build.VERSION_CODES.O_MR1 ? 0xF2FFFFFF : 0x66000000);
    }

    /**
     * Appends a currency suffix after a space, first turning null, empty or the literal text null
     * into 0.00. The amount is neither parsed nor rounded, so 12.5 comes back as 12.5 with the
     * suffix.
     */
    public static String formatCurrency(String amount) {
        if (amount == null || amount.isEmpty() || "null".equals(amount)) {
            amount = "0.00";
        }
        return amount + " د.ل";
    }

    // yyyy-MM-dd يُعاد بصيغة dd-MM-yyyy، وغير ذلك يُعاد كما هو
    public static String formatDate(String dateStr) {
        // Strings under ten characters come back unchanged, except that null or empty return a
        // dash. Otherwise the first ten characters are tested: a yyyy-MM-dd prefix, even one
        // followed by a time, is rebuilt as dd-MM-yyyy from offsets 8, 5 and 0, dropping the rest.
        // Any other string comes back whole.
        if (dateStr == null || dateStr.length() < 10) return (dateStr == null || dateStr.isEmpty()) ? "—" : dateStr;
        String part = dateStr.substring(0, 10);
        if (part.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return part.substring(8, 10) + "-" + part.substring(5, 7) + "-" + part.substring(0, 4);
        }
        return dateStr;
    }

    // صيغة عدد الأيام بالعربية
    public static String formatDayCount(int days) {
        // Picks the Arabic count form: 1 and 2 have their own words, and 3 through 10 take one
        // plural form. Everything else, including 0, negatives and 11 upward, takes another, so 11
        // gives the number followed by that second form.
        if (days == 1) return "يوم واحد";
        if (days == 2) return "يومان";
        if (days >= 3 && days <= 10) return days + " أيام";
        return days + " يومًا";
    }

}
