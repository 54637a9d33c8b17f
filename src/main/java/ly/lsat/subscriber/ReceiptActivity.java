/*
 * Shows a receipt screen for an activation, renewal or balance top-up and can render the receipt
 * card to an image. A caller uses launch to copy a ReceiptData's fields into Intent extras, and
 * onCreate reads them back by the same keys to build the whole view tree in code. addRow adds one
 * labelled line for each non-blank value, and createButton styles the action buttons. The card is
 * kept in receiptContainer, which captureBitmap later draws into a bitmap, while buildFileName
 * derives a PNG name from the card number. The activation and renewal flags read in onCreate
 * decide the titles, the date label and which last row appears.
 */
package ly.lsat.subscriber;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.ArcWaveDrawable;
import app.ui.SystemInsetsPaddingListener;
import app.ui.ReceiptData;
import app.ui.ReceiptShareListener;
import app.ui.ThemeLayoutHelper;

public final class ReceiptActivity extends Activity {
    /**
     * Built in onCreate; addRow and createButton both use it, so neither may run before onCreate
     * has assigned it.
     */
    public ThemeLayoutHelper ui;
    /**
     * Read in onCreate with default true when the extra is absent; it picks the renewal wording
     * and the expiry row instead of the balance row.
     */
    public boolean renewal;
    /**
     * Defaults to false; when set it outranks renewal for the hero title, date label and status
     * message, though the expiry-or-balance row still follows renewal alone.
     */
    public boolean activation;
    /**
     * Holds only the card, not the header or the action buttons, so it is exactly what
     * captureBitmap draws and what fades in; it stays null until onCreate assigns it.
     */
    public LinearLayout receiptContainer;

    /**
     * The extra keys written here must match the ones onCreate reads; a key renamed on one side
     * only makes that field read as null, or as the boolean default.
     */
    public static void launch(Activity source, ReceiptData receipt) {
        source.startActivity(new Intent(source, ReceiptActivity.class)
                .putExtra("activation", receipt.activation)
                .putExtra("renewal", receipt.renewal).putExtra("card", receipt.card)
                .putExtra("distributor", receipt.distributor).putExtra("amount", receipt.amount)
                .putExtra("date", receipt.date).putExtra("expiry", receipt.expiry)
                .putExtra("balanceAfter", receipt.balanceAfter).putExtra("name", receipt.name)
                .putExtra("reference", receipt.reference).putExtra("note", receipt.note));
        // Swaps the default window animation for a cross-fade; it has to follow startActivity to
        // apply to this transition.
        source.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ui = new ThemeLayoutHelper(this);
        ui.applySystemBars(true);

        Intent intent = getIntent();
        renewal = intent.getBooleanExtra("renewal", true);
        activation = intent.getBooleanExtra("activation", false);

        LinearLayout root = ui.createVerticalLayout();
        // Children inherit this direction, so every horizontal layout below places its first child
        // rightmost, and a start margin means a right-side margin.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(ThemeLayoutHelper.pageBackgroundColor);

        ScrollView scrollView = new ScrollView(this);
        // Fill viewport stretches the content to the visible height when the receipt is shorter
        // than the screen.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);

        LinearLayout content = ui.createVerticalLayout();
        content.setPadding(ui.dpToPx(16), ui.dpToPx(8), ui.dpToPx(16), ui.dpToPx(24));
        scrollView.addView(content);
        // Height 0 with weight 1 gives the scroll view whatever height the root has left.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.setOnApplyWindowInsetsListener(new SystemInsetsPaddingListener(0, this));

        LinearLayout header = ui.createHorizontalLayout();
        TextView title = ui.createTextView(
                "\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0639\u0645\u0644\u064a\u0629",
                17, ThemeLayoutHelper.textColor, true);
        // The weighted title takes all the width that the fixed 42dp close icon leaves.
        header.addView(title, ThemeLayoutHelper.createWeightedParams());
        ImageView close = new ImageView(this);
        close.setImageResource(R.drawable.ic_close);
        close.setImageTintList(ColorStateList.valueOf(0xFF0D2A5C));
        close.setPadding(ui.dpToPx(10), ui.dpToPx(10), ui.dpToPx(10), ui.dpToPx(10));
        close.setBackground(ThemeLayoutHelper.createRippleDrawable(
                ThemeLayoutHelper.createCircleDrawable(0xFFE3EEFB), 0x331565C0));
        close.setContentDescription("\u0625\u063a\u0644\u0627\u0642");
        // The close icon, the share button and the save button all use ReceiptShareListener, told
        // apart by the integers 0, 1 and 2.
        close.setOnClickListener(new ReceiptShareListener(this, 0));
        header.addView(close, new LinearLayout.LayoutParams(ui.dpToPx(42), ui.dpToPx(42)));
        content.addView(header, ui.createTopMarginParams(0));

        LinearLayout card = ui.createVerticalLayout();
        card.setBackground(ui.createRoundedDrawable(26, 0xFFF2F7FD, 0xFFD9E6F5));

        LinearLayout hero = ui.createHorizontalLayout();
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xFF0A3A8C, 0xFF1565C0, 0xFF2B83E0});
        float top = ui.dpToPx(26);
        float bottom = ui.dpToPx(30);
        // Radii come in x,y pairs starting at top-left and going clockwise, so the first four
        // values round the top corners by 26dp and the last four round the bottom corners by 30dp.
        gradientDrawable.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        ArcWaveDrawable waveDrawable = new ArcWaveDrawable(ui, false);
        // Layers draw in array order, so the wave paints over the gradient.
        hero.setBackground(new LayerDrawable(new Drawable[]{gradientDrawable, waveDrawable}));
        // Clips drawing to the rounded background outline, so the wave layer and the children
        // cannot show past the corners.
        hero.setClipToOutline(true);
        hero.setPadding(ui.dpToPx(18), ui.dpToPx(18), ui.dpToPx(18), ui.dpToPx(18));
        hero.setMinimumHeight(ui.dpToPx(98));
        // Activation wins over renewal: with both flags true the activation title shows, and with
        // neither true the top-up title shows.
        TextView heroTitle = ui.createTextView(
                activation ? "إيصال تفعيل مشترك" : (renewal ? "إيصال تجديد اشتراك" : "إيصال شحن رصيد"),
                26, Color.WHITE, true);
        heroTitle.setGravity(Gravity.CENTER);
        heroTitle.setShadowLayer(ui.dpToPx(3), 0, ui.dpToPx(1), 0x40000000);
        hero.addView(heroTitle, ThemeLayoutHelper.createWeightedParams());
        FrameLayout heroIconWrap = new FrameLayout(this);
        heroIconWrap.setBackground(ui.createRoundedDrawable(14, Color.WHITE, Color.TRANSPARENT));
        heroIconWrap.setElevation(ui.dpToPx(3));
        ImageView heroIcon = new ImageView(this);
        heroIcon.setImageResource(R.drawable.ic_check_circle);
        heroIcon.setImageTintList(ColorStateList.valueOf(0xFF1565C0));
        heroIconWrap.addView(heroIcon, new FrameLayout.LayoutParams(
                ui.dpToPx(34), ui.dpToPx(34), Gravity.CENTER));
        hero.addView(heroIconWrap, new LinearLayout.LayoutParams(ui.dpToPx(58), ui.dpToPx(58)));
        card.addView(hero, ui.createTopMarginParams(0));

        LinearLayout info = ui.createVerticalLayout();
        info.setPadding(ui.dpToPx(14), ui.dpToPx(4), ui.dpToPx(14), ui.dpToPx(16));
        // addRow drops a row whose value is null or blank, so a missing extra just shortens the
        // list.
        addRow(info, R.drawable.ic_key, "رقم الكرت:", intent.getStringExtra("card"));
        String distributor = intent.getStringExtra("distributor");
        // A null, empty or whitespace-only distributor is replaced by a fixed default, so this row
        // always appears.
        if (distributor == null || distributor.trim().isEmpty()) {
            distributor = "نورين";
        }
        addRow(info, R.drawable.ic_merchant, "الموزع المعتمد:", distributor);
        addRow(info, R.drawable.ic_amount, "القيمة المستلمة:", intent.getStringExtra("amount"));
        addRow(info, R.drawable.ic_calendar,
                activation ? "تاريخ التفعيل:" : (renewal ? "تاريخ التجديد:" : "تاريخ الشحن:"),
                intent.getStringExtra("date"));
        // This choice depends on renewal alone: an activation launched with renewal true shows
        // expiry, and one launched with renewal false shows the balance after the top-up.
        if (renewal) {
            addRow(info, R.drawable.ic_calendar, "تاريخ انتهاء الصلاحية:", intent.getStringExtra("expiry"));
        } else {
            addRow(info, R.drawable.ic_balance, "الرصيد بعد الشحن:", intent.getStringExtra("balanceAfter"));
        }
        LinearLayout successBox = ui.createHorizontalLayout();
        GradientDrawable successBg = ui.createRoundedDrawable(18, 0xFFEEF8EF, Color.TRANSPARENT);
        // Adds a 1.5dp green border to the rounded light-green fill.
        successBg.setStroke(ui.dpToPx(1.5f), 0xFF5DB36A);
        successBox.setBackground(successBg);
        successBox.setPadding(ui.dpToPx(16), ui.dpToPx(14), ui.dpToPx(18), ui.dpToPx(14));
        LinearLayout successText = ui.createVerticalLayout();
        successText.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView statusLabel = ui.createTextView("الحالة:", 19, 0xFF1C6B2D, true);
        successText.addView(statusLabel);
        TextView successMessage = ui.createTextView(
                activation ? "تم تسجيل المشترك وتفعيله بنجاح"
                        : (renewal ? "تم التجديد والتفعيل بنجاح" : "تم شحن الرصيد بنجاح"),
                20, 0xFF1C6B2D, true);
        successMessage.setGravity(Gravity.CENTER);
        successText.addView(successMessage);
        successBox.addView(successText, ThemeLayoutHelper.createWeightedParams());
        FrameLayout badge = new FrameLayout(this);
        GradientDrawable badgeBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF2EA84A, 0xFF167A30});
        badgeBg.setShape(GradientDrawable.OVAL);
        badge.setBackground(badgeBg);
        badge.setElevation(ui.dpToPx(3));
        ImageView badgeIcon = new ImageView(this);
        badgeIcon.setImageResource(R.drawable.ic_verified);
        badgeIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        badge.addView(badgeIcon, new FrameLayout.LayoutParams(
                ui.dpToPx(42), ui.dpToPx(42), Gravity.CENTER));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ui.dpToPx(70), ui.dpToPx(70));
        // The badge is the leftmost child in this right-to-left row, so its start margin is the
        // 10dp gap on its right, between it and the text.
        badgeParams.setMarginStart(ui.dpToPx(10));
        successBox.addView(badge, badgeParams);
        info.addView(successBox, ui.createTopMarginParams(14));

        StringBuilder footer = new StringBuilder();
        String subscriberName = intent.getStringExtra("name");
        String reference = intent.getStringExtra("reference");
        String note = intent.getStringExtra("note");
        // Each present part gets a leading newline only when the builder already holds text, so no
        // blank first line appears. For example, a name and a note with no reference give two
        // lines, then the fixed closing line.
        if (subscriberName != null && !subscriberName.isEmpty()) {
            footer.append("المشترك: ").append(subscriberName);
        }
        if (reference != null && !reference.isEmpty()) {
            footer.append(footer.length() > 0 ? "\n" : "").append("رقم المرجع: ").append(reference);
        }
        if (note != null && !note.isEmpty()) {
            footer.append(footer.length() > 0 ? "\n" : "").append(note);
        }
        // The fixed closing line is always appended, so the footer text is never empty.
        footer.append(footer.length() > 0 ? "\n" : "").append("منظومة نورين للبث الرقمي");
        TextView footerText = ui.createTextView(footer.toString(), 12, 0xFF6B7A90, false);
        footerText.setGravity(Gravity.CENTER);
        info.addView(footerText, ui.createTopMarginParams(14));
        card.addView(info, ui.createTopMarginParams(0));
        receiptContainer = card;
        content.addView(card, ui.createTopMarginParams(12));

        LinearLayout actions = ui.createHorizontalLayout();
        // Baseline alignment is turned off so that the two buttons are not shifted vertically to
        // line up their text baselines.
        actions.setBaselineAligned(false);
        TextView shareButton = createButton(R.drawable.ic_share, "مشاركة", true);
        shareButton.setOnClickListener(new ReceiptShareListener(this, 1));
        actions.addView(shareButton, ThemeLayoutHelper.createWeightedParams());
        // The save button is added only on Android 10 and later; on older versions the share
        // button is the only child, and its weight makes it fill the row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView saveButton = createButton(R.drawable.ic_save_image, "حفظ بالمعرض", false);
            saveButton.setOnClickListener(new ReceiptShareListener(this, 2));
            LinearLayout.LayoutParams saveParams = ThemeLayoutHelper.createWeightedParams();
            saveParams.setMarginStart(ui.dpToPx(10));
            actions.addView(saveButton, saveParams);
        }
        content.addView(actions, ui.createTopMarginParams(18));

        setContentView(root);
        ui.fadeIn(receiptContainer, 0L);
    }

    /**
     * Builds one rounded row of icon badge, label and value and appends it to container with a
     * 10dp top margin. It returns without adding anything when value is null or trims to empty.
     */
    public final void addRow(LinearLayout container, int iconRes, String label, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        LinearLayout row = ui.createHorizontalLayout();
        row.setBackground(ui.createRoundedDrawable(16, Color.WHITE, 0xFFD9E6F5));
        row.setMinimumHeight(ui.dpToPx(66));
        row.setPadding(ui.dpToPx(10), ui.dpToPx(9), ui.dpToPx(16), ui.dpToPx(9));
        row.addView(ui.createIconBadge(iconRes, 0xFF1565C0, 0xFFE3EEFB, 46, 25, true));

        TextView labelView = ui.createTextView(label, 15, 0xFF0D2A5C, false);
        // The label wraps to at most two lines and keeps its natural width, leaving the remaining
        // width to the weighted value.
        labelView.setMaxLines(2);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMarginStart(ui.dpToPx(12));
        row.addView(labelView, labelParams);

        TextView valueView = ui.createTextView(value, 20, 0xFF121417, true);
        // Values such as card numbers, amounts and dates are forced left to right so their digits
        // and separators keep their order inside the right-to-left row. View-end alignment then
        // sets them against the row's left edge.
        valueView.setTextDirection(View.TEXT_DIRECTION_LTR);
        valueView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        valueView.setMaxLines(1);
        // With one line allowed, a long value shrinks in 1sp steps from 20sp down to 12sp instead
        // of wrapping.
        valueView.setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams valueParams = ThemeLayoutHelper.createWeightedParams();
        valueParams.setMarginStart(ui.dpToPx(10));
        row.addView(valueView, valueParams);
        container.addView(row, ui.createTopMarginParams(10));
    }

    /**
     * A primary button gets white text and icon on a blue gradient; any other button gets blue
     * text and icon on white with a 1dp blue border. Each background is wrapped in a ripple.
     */
    public final TextView createButton(int iconRes, String label, boolean primary) {
        TextView button = ui.createTextView(label, 15, primary ? Color.WHITE : 0xFF1565C0, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(ui.dpToPx(54));
        Drawable icon = getDrawable(iconRes);
        if (icon != null) {
            // mutate gives this icon its own state, so tinting it does not recolour the same
            // resource drawable used elsewhere.
            Drawable tintedIcon = icon.mutate();
            tintedIcon.setTint(primary ? Color.WHITE : 0xFF1565C0);
            // Explicit bounds are needed because setCompoundDrawablesRelative draws at the
            // drawable's current bounds. The relative start slot puts the icon on the right in
            // this layout.
            tintedIcon.setBounds(0, 0, ui.dpToPx(20), ui.dpToPx(20));
            button.setCompoundDrawablesRelative(tintedIcon, null, null, null);
            button.setCompoundDrawablePadding(ui.dpToPx(8));
        }
        if (primary) {
            button.setBackground(ThemeLayoutHelper.createRippleDrawable(
                    ui.createGradientDrawable(16, GradientDrawable.Orientation.RIGHT_LEFT,
                            0xFF0A3A8C, 0xFF1565C0), 0x40FFFFFF));
        } else {
            GradientDrawable background = ui.createRoundedDrawable(16, Color.WHITE, 0);
            background.setStroke(ui.dpToPx(1), 0xFF1565C0);
            button.setBackground(ThemeLayoutHelper.createRippleDrawable(background, 0x331565C0));
        }
        return button;
    }

    public final String buildFileName() {
        // String.valueOf turns a missing extra into the text null, which the digit filter strips
        // to empty, so the fallback word is used. A card of 12-34 56 becomes 123456.
        String cardNumber = String.valueOf(getIntent().getStringExtra("card")).replaceAll("[^0-9]", "");
        if (cardNumber.isEmpty()) {
            cardNumber = "card";
        }
        // The millisecond timestamp makes names differ between captures taken at different times.
        // The result holds only letters, digits and hyphens before .png, which matches the name
        // pattern ReceiptFileProvider accepts.
        return "norin-receipt-" + cardNumber + "-" + System.currentTimeMillis() + ".png";
    }

    // Renders the receipt at least 1080 px wide on a white canvas with a scaled margin.
    public final Bitmap captureBitmap() {
        int width = receiptContainer.getWidth();
        int height = receiptContainer.getHeight();
        // Before layout the card measures 0, so a call made too early, such as during onCreate,
        // returns null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // For a card 360px wide and 600px tall, scale is 3, padding is 48 and the bitmap is 1176
        // by 1896. A card already 1200px wide keeps scale 1 and padding 16, giving a 1232px width.
        float scale = Math.max(1f, 1080f / width);
        int padding = Math.round(16 * scale);
        int bitmapWidth = Math.round(width * scale) + padding * 2;
        int bitmapHeight = Math.round(height * scale) + padding * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Translating before scaling keeps the margin in bitmap pixels; only the card's own
        // drawing is scaled.
        canvas.translate(padding, padding);
        canvas.scale(scale, scale);
        // Draws the card and its children as they are currently laid out, over the white fill.
        receiptContainer.draw(canvas);
        return bitmap;
    }

}
