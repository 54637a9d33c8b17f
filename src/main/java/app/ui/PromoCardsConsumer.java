/*
 * Builds the promotional banner strip for the main feed from a JSON array of banner items. Each
 * item becomes a rounded gradient card with an optional badge, a title, optional subtitle and
 * call-to-action text, and an icon picked by its action. All cards are stacked in a BannerCarousel
 * with only the first one visible. Taps pass through ActionRunnable to an ActionConsumer in mode
 * 0, so a banner's action string is handled like any other main-screen action. A row of dots is
 * added only for two or more banners.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import attach.AttachStateListener;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PromoCardsConsumer implements Consumer {
    public final MainActivity activity;
    public final LinearLayout container;

    public PromoCardsConsumer(MainActivity mainActivity, LinearLayout linearLayout) {
        this.activity = mainActivity;
        this.container = linearLayout;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        LinearLayout bannerStrip;
        JSONArray items = (JSONArray) obj;
        MainActivity mainActivity = this.activity;
        // This is an identity check against the activity's current feed container. If the feed was
        // rebuilt after this consumer was made, the result is dropped and the newer container is
        // left untouched.
        if (this.container == mainActivity.feedContainer) {
            // The container is cleared first, so a null or empty array leaves it with no views at
            // all.
            this.container.removeAllViews();
            ThemeLayoutHelper themeLayoutHelper = mainActivity.ui;
            ActionConsumer actionConsumer = new ActionConsumer(mainActivity, 0);
            JSONArray defaultBanners = Banners.banners;
            if (items == null || items.length() == 0) {
                bannerStrip = null;
            } else {
                LinearLayout stripLayout = themeLayoutHelper.createVerticalLayout();
                final Activity activity = themeLayoutHelper.activity;
                BannerCarousel bannerCarousel = new BannerCarousel(activity);
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.optJSONObject(i);
                    LinearLayout card = themeLayoutHelper.createHorizontalLayout();
                    card.setGravity(Gravity.CENTER_VERTICAL);
                    final GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TR_BL;
                    final String style = item.optString("style");
                    int[] colors;
                    // A missing or unknown style falls through to the default gradient.
                    switch (style) {
                        case "blue":
                            colors = new int[]{-16113852, -15909755, -13925408};
                            break;
                        case "dark":
                            colors = new int[]{-16054254, -14805712, -13294502};
                            break;
                        case "gold":
                            colors = new int[]{-12965358, -6918101, -3562148};
                            break;
                        case "green":
                            colors = new int[]{-16304598, -15836605, -14702982};
                            break;
                        default:
                            colors = new int[]{-14415283, -12643704, -8703018};
                            break;
                    }
                    final GradientDrawable background = new GradientDrawable(orientation, colors);
                    background.setCornerRadius(themeLayoutHelper.dpToPx(24.0f));
                    themeLayoutHelper.applyStroke(background);
                    // The gradient is the bottom layer, and the wave drawable is painted over it.
                    Drawable[] layers = {background, new ArcWaveDrawable(themeLayoutHelper, false)};
                    card.setBackground(new LayerDrawable(layers));
                    // Clips the card's children to the background outline, so they stay inside the
                    // rounded corners.
                    card.setClipToOutline(true);
                    card.setPadding(themeLayoutHelper.dpToPx(18.0f), themeLayoutHelper.dpToPx(16.0f), themeLayoutHelper.dpToPx(18.0f), themeLayoutHelper.dpToPx(16.0f));
                    final LinearLayout textColumn = themeLayoutHelper.createVerticalLayout();
                    final String badge = item.optString("badge");
                    if (!badge.isEmpty()) {
                        textColumn.addView(themeLayoutHelper.createChip(-14415283, -3562148, badge), new LinearLayout.LayoutParams(-2, -2));
                    }
                    TextView title = themeLayoutHelper.createTextView(item.optString("title"), 18.0f, -1, true);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    // The title gets an 8 dp top margin only when a badge sits above it.
                    textColumn.addView(title, themeLayoutHelper.createTopMarginParams(badge.isEmpty() ? 0 : 8));
                    final String subtitle = item.optString("subtitle");
                    if (!subtitle.isEmpty()) {
                        TextView subtitleView = themeLayoutHelper.createTextView(subtitle, 12.5f, -637534209, false);
                        subtitleView.setMaxLines(2);
                        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                        textColumn.addView(subtitleView, themeLayoutHelper.createTopMarginParams(2));
                    }
                    final String action = item.optString("action", "none");
                    final String cta = item.optString("cta");
                    // The call-to-action line is shown only when there is cta text and the
                    // banner's action is not none.
                    if (!cta.isEmpty() && !"none".equals(action)) {
                        textColumn.addView(themeLayoutHelper.createTextView(cta + "  ←", 13.0f, -1452636, true), themeLayoutHelper.createTopMarginParams(8));
                    }
                    card.addView(textColumn, ThemeLayoutHelper.createWeightedParams());
                    // The icon follows the action, with the satellite icon used for none and for
                    // any unlisted action.
                    FrameLayout iconBadge = themeLayoutHelper.createIconBadge(action.equals("payment") ? R.drawable.ic_payment : action.equals("football") ? R.drawable.ic_football : action.equals("directory") ? R.drawable.ic_merchant : action.equals("live") ? R.drawable.ic_subscriber_channels : action.equals("notifications") ? R.drawable.ic_notifications : action.equals("wallet") ? R.drawable.ic_wallet : action.equals("support") ? R.drawable.ic_dealer_technician : action.equals("url") ? R.drawable.ic_share : R.drawable.ic_satellite, -1, 654311423, 62, 30, true);
                    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(themeLayoutHelper.dpToPx(62.0f), themeLayoutHelper.dpToPx(62.0f));
                    iconParams.setMarginStart(themeLayoutHelper.dpToPx(12.0f));
                    card.addView(iconBadge, iconParams);
                    // A banner whose action is none gets no click handler, so it ignores taps.
                    if (!"none".equals(action)) {
                        themeLayoutHelper.setClickFeedback(card, new ActionRunnable(actionConsumer, 0, item));
                    }
                    // 0 is VISIBLE and 4 is INVISIBLE. Hidden cards keep their full size in the
                    // frame until goToPage fades them in.
                    card.setVisibility(i == 0 ? 0 : 4);
                    bannerCarousel.addView(card, new FrameLayout.LayoutParams(-1, -1));
                }
                themeLayoutHelper.setElevationDp(bannerCarousel, 6.0f);
                // The carousel is 150 dp tall and as wide as the strip, and each card fills the
                // carousel.
                stripLayout.addView(bannerCarousel, new LinearLayout.LayoutParams(-1, themeLayoutHelper.dpToPx(150.0f)));
                // With one banner no dots are built, and dots and ui stay unset on the carousel,
                // so its updateDots does nothing.
                if (items.length() > 1) {
                    final LinearLayout dotsLayout = themeLayoutHelper.createHorizontalLayout();
                    dotsLayout.setGravity(Gravity.CENTER);
                    // There is one dot per item, so dot indices line up with the carousel's child
                    // indices and currentIndex.
                    for (int dot = 0; dot < items.length(); dot++) {
                        View view = new View(activity);
                        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(themeLayoutHelper.dpToPx(6.0f), themeLayoutHelper.dpToPx(6.0f));
                        dotParams.setMarginStart(themeLayoutHelper.dpToPx(3.0f));
                        dotParams.setMarginEnd(themeLayoutHelper.dpToPx(3.0f));
                        dotsLayout.addView(view, dotParams);
                    }
                    stripLayout.addView(dotsLayout, themeLayoutHelper.createTopMarginParams(10));
                    bannerCarousel.dots = dotsLayout;
                    bannerCarousel.ui = themeLayoutHelper;
                    bannerCarousel.updateDots();
                    // The listener is registered only with two or more cards, the only case in
                    // which goToPage changes pages.
                    bannerCarousel.addOnAttachStateChangeListener(new AttachStateListener(2, bannerCarousel));
                }
                bannerStrip = stripLayout;
            }
            if (bannerStrip != null) {
                this.container.addView(bannerStrip, mainActivity.ui.createTopMarginParams(0));
                mainActivity.ui.fadeIn(bannerStrip, 0L);
            }
        }
    }
}
