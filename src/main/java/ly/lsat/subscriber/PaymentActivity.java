/*
 * Runs an in-app electronic payment flow for either a subscriber or a dealer account, chosen by
 * the "dealer" intent extra. onCreate picks the encrypted stores and calls loadBootstrap, and
 * every server call goes through submitRequest, which sets the busy flag and hands a SubmitTask to
 * a single-thread executor. Most screen builders start by calling setScreenTitle, which swaps in a
 * fresh sheet and tears down any checkout WebView together with its timeout. The screens read
 * bootstrapData and currentOrder, which this class never assigns, so they must be filled before
 * those screens run. The static helpers turn order JSON into icons, colors, status text and
 * pending checks.
 */
package ly.lsat.subscriber;

import text.TextFormatter;

import page.PageSheet;

import app.form.InputField;
import app.form.OtpStartCallback;

import action.DialogRunnable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ArcWaveDrawable;
import app.ui.ThemeLayoutHelper;
import app.ui.ImageLoader;
import app.ui.ActionRunnable;
import app.ui.DismissClickListener;
import app.ui.PaymentCallback;
import app.ui.PaymentActionTask;
import app.ui.PaddingInsetsListener;
import app.ui.ConfirmOtpListener;
import app.ui.SubmitTask;
import app.ui.OrderClickListener;
import app.ui.PaymentWebViewClient;
import app.ui.ProgressChromeClient;
import app.ui.JsonCallback;
import app.ui.BackgroundTask;
import app.ui.EncryptedSessionStore;

/**
 * Holds the payment UI state in public fields that the helper listener and task objects receive
 * through their constructors.
 */
public final class PaymentActivity extends Activity {
    /**
     * Running on one thread keeps server requests in the order they were submitted; onDestroy
     * shuts the executor down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper; it schedules and cancels the checkout timeout task.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once in onCreate from the intent extra. It selects the session store, the subtitles,
     * the hero colors and the dealer or subscriber home layout.
     */
    public boolean dealerMode;
    public ThemeLayoutHelper ui;
    public PageSheet screen;
    /**
     * session supplies the login token, and pendingStore holds saved payment references separately
     * for each mode.
     */
    public EncryptedSessionStore session, pendingStore;
    /**
     * This class only reads these and never assigns them. bootstrapData is dereferenced without a
     * null check in showSubscriberHome and showPaymentForm.
     */
    public JSONObject bootstrapData, currentOrder;
    public WebView webView;
    /**
     * Scheduled 8000 ms after a checkout page starts loading. It is non-null only while that
     * callback is still queued.
     */
    public PaymentActionTask timeoutTask;
    /**
     * Set to true by submitRequest and never cleared in this class. While it is set, new requests,
     * payment starts and the back key are all held off.
     */
    public boolean busy;
    /**
     * Key passed to pendingStore.getPayment. This class never assigns it.
     */
    public long pendingId;

    /**
     * The order matters here: ui must exist before busyCheck, the stores before loadBootstrap
     * (submitRequest reads the token), and setScreenTitle before addEmptyState, because screen is
     * null until then.
     */
    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps screenshots and screen recording from capturing the payment screens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dealerMode = getIntent().getBooleanExtra("dealer", false);
        ui = new ThemeLayoutHelper(this);
        ui.busyCheck = new PaymentCallback(this, 3);
        ui.applySystemBars(false);
        // Dealer and subscriber logins live in different encrypted stores, so switching mode
        // switches the token used.
        session = dealerMode ? new EncryptedSessionStore(this, "dealer_session", "lebda.dealer.session.v1") : new EncryptedSessionStore(this, "private_session", "lebda.subscriber.session.v1");
        // The mode boolean becomes part of both names, for example "electronic_pending_true" for
        // dealers, which keeps each mode's saved pending payment apart.
        pendingStore = new EncryptedSessionStore(this, "electronic_pending_" + dealerMode, "lebda.electronic.pending." + dealerMode);
        setScreenTitle("الدفع الإلكتروني");
        // Placeholder shown until the bootstrap request answers.
        ui.addEmptyState((LinearLayout) screen.content, R.drawable.ic_shield, "جارٍ تحميل حسابك وباقات الدفع…", "اتصال آمن ومشفّر");
        loadBootstrap();
    }

    /**
     * While a request is running, back only shows a wait message. With a checkout WebView open,
     * back runs checkStatus, which rebuilds the order details (destroying the WebView) and asks
     * the server for the order's status. Otherwise the activity finishes.
     */
    @Override public final void onBackPressed() {
        if (busy) ui.showMessageDialog("جارٍ التحقق من الطلب؛ انتظر قليلًا.");
        else if (webView != null) checkStatus();
        else finish();
    }

    /**
     * releaseWebView runs first so the queued timeout cannot fire after teardown. shutdownNow then
     * interrupts any running SubmitTask before the activity is destroyed.
     */
    @Override public final void onDestroy() { releaseWebView(); executor.shutdownNow(); super.onDestroy(); }

    /**
     * Releasing first keeps the old WebView and its timeout from outliving the screen they
     * belonged to. createSheet builds a whole new sheet on each call, so callers always fill an
     * empty content area.
     */
    public final void setScreenTitle(String title) {
        releaseWebView();
        screen = ui.createSheet(title, dealerMode ? "شحن محفظة الموزع" : "تجديد اشتراك نسيم", R.drawable.ic_arrow_back, new PaymentActionTask(this, 3), false);
        setContentView((LinearLayout) screen.root);
    }

    /**
     * Silently ignores calls while busy, so double taps cannot send two requests.
     */
    public final void submitRequest(JSONObject request, JsonCallback onSuccess) {
        if (busy) return;
        String token = session.getToken();
        // Without a token, the user is told to sign in and the activity closes; busy stays false
        // because nothing was sent.
        if (token == null) { ui.showMessageDialog("سجّل الدخول أولاً."); finish(); return; }
        // busy and the progress bar are set before the task is queued, so a second call made
        // before the task starts already sees busy.
        busy = true;
        ((ProgressBar) screen.progressBar).setVisibility(View.VISIBLE);
        executor.execute(new SubmitTask(this, request, token, onSuccess));
    }

    /**
     * The whole home screen depends on this answer. The callback receives the parsed result.
     */
    public final void loadBootstrap() { submitRequest(newAction("bootstrap"), new PaymentCallback(this, 7)); }

    /**
     * Builds {"action": action}. The catch only covers the checked JSONException that put
     * declares, so on that path the object is returned unchanged.
     */
    public static JSONObject newAction(String action) {
        JSONObject request = new JSONObject();
        try {
            request.put("action", action);
        } catch (Exception ignored) {}
        return request;
    }

    /**
     * Builds the home screen in this order: hero card, a warning for any saved pending payment,
     * new-payment options (dealer amount entry or subscriber packs) when allowed, the
     * recent-orders list, and a refresh button.
     */
    public final void showSubscriberHome() {
        setScreenTitle("الدفع الإلكتروني");
        JSONObject profile = bootstrapData.optJSONObject("profile");
        LinearLayout content = (LinearLayout) screen.content;
        String userName = profile == null ? "" : profile.optString("name");

        // Hero card: gradient background with an arc wave overlay
        LinearLayout hero = ui.createVerticalLayout();
        // The mode picks one of two three-stop gradients that run from the top-right to the
        // bottom-left corner.
        int[] heroColors = dealerMode
                ? new int[]{-12965358, ThemeLayoutHelper.textSecondaryColor, -3562148}
                : new int[]{-14415283, ThemeLayoutHelper.primaryColor, -8703018};
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TR_BL, heroColors);
        heroBg.setCornerRadius(ui.dpToPx(26));
        ui.applyStroke(heroBg);
        // The layers draw in array order, so the arc wave paints over the gradient. Clipping to
        // the outline keeps both layers inside the rounded corners.
        LayerDrawable heroLayers = new LayerDrawable(new Drawable[]{heroBg, new ArcWaveDrawable(ui, false)});
        hero.setBackground(heroLayers);
        hero.setClipToOutline(true);
        hero.setElevation(ui.dpToPx(8));
        hero.setPadding(ui.dpToPx(20), ui.dpToPx(18), ui.dpToPx(20), ui.dpToPx(20));

        // Top row: shield badge + secure chip
        LinearLayout topRow = ui.createHorizontalLayout();
        FrameLayout shieldBadge = ui.createIconBadge(R.drawable.ic_shield, 0xFFFFFFFF, 0x33FFFFFF, 40, 20, true);
        topRow.addView(shieldBadge);
        // The label depends on the bootstrap "otp" flag, which also decides in proceedPayment
        // whether payment goes through the methods and OTP path.
        TextView secureLabel = ui.createTextView(bootstrapData.optBoolean("otp") ? "ادفع من رصيدك أو محفظتك برمز تأكيد" : "دفع آمن عبر EzonePay", 13, 0xE6FFFFFF, true);
        ViewGroup.MarginLayoutParams sp = ThemeLayoutHelper.createWeightedParams(); sp.setMarginStart(ui.dpToPx(10));
        topRow.addView(secureLabel, sp);
        topRow.addView(ui.createChip(0xFFFFFFFF, 0x2EFFFFFF, "مشفّر"));
        hero.addView(topRow, ui.createTopMarginParams(0));

        // User name
        TextView userNameView = ui.createTextView(userName.isEmpty() ? "حسابك" : userName, 21, 0xFFFFFFFF, true);
        userNameView.setMaxLines(1); userNameView.setEllipsize(TextUtils.TruncateAt.END);
        hero.addView(userNameView, ui.createTopMarginParams(18));

        hero.addView(ui.createTextView(dealerMode ? "اشحن رصيد محفظتك إلكترونيًا في أي وقت." : "جدّد اشتراكك فورًا بالدفع الإلكتروني.", 13.5f, 0xD9FFFFFF, false), ui.createTopMarginParams(2));

        // Trust pills inside the hero
        LinearLayout pillsRow = ui.createHorizontalLayout();
        pillsRow.addView(buildInfoTile(R.drawable.ic_check_circle, "تأكيد من الخادم"), ThemeLayoutHelper.createWeightedParams());
        pillsRow.addView(buildInfoTile(R.drawable.ic_shield, "بياناتك محمية"), ThemeLayoutHelper.createWeightedParams());
        hero.addView(pillsRow, ui.createTopMarginParams(16));
        content.addView(hero, ui.createTopMarginParams(6));

        // A saved earlier order that still needs checking blocks new payments
        boolean hasPendingCard = false;
        try {
            JSONObject pendingPayment = pendingStore.getPayment(pendingId);
            if (pendingPayment != null) {
                hasPendingCard = true;
                ui.addInfoCard(content, R.drawable.ic_warning, ThemeLayoutHelper.highlightColor, ThemeLayoutHelper.warnColor, "طلب سابق لم نتأكد من نتيجته", "تحقق منه قبل إنشاء طلب جديد حتى لا يتكرر الدفع.");
                ui.addDangerButton(content, "التحقق من الطلب السابق", R.drawable.ic_sync, new OrderClickListener(this, pendingPayment, 0));
            }
        } catch (Exception e) {
            // On a read failure only an error card is shown, with no action button, because there
            // is no order to check.
            hasPendingCard = true;
            ui.addInfoCard(content, R.drawable.ic_warning, ThemeLayoutHelper.errorColor, ThemeLayoutHelper.chipColor, null, "تعذر قراءة مرجع الطلب المحفوظ. راجع سجل الدفع والدعم قبل إنشاء طلب آخر.");
        }
        // When payments are disabled, the disabled note takes priority and no payment options are
        // added, even if there is no pending card.
        if (!bootstrapData.optBoolean("enabled")) {
            ui.addInfoCard(content, R.drawable.ic_info, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, null, "الدفع الإلكتروني غير متاح حاليًا.");
        } else if (!hasPendingCard) {
            if (dealerMode) {
                // ── DEALER: free amount entry and quick picks ──
                ui.addSectionHeader(content, "شحن المحفظة");
                LinearLayout amountCard = ui.createHorizontalLayout();
                amountCard.setPadding(ui.dpToPx(16), ui.dpToPx(16), ui.dpToPx(14), ui.dpToPx(16));
                amountCard.setBackground(ThemeLayoutHelper.createRippleDrawable(ui.createRoundedDrawable(22, ThemeLayoutHelper.cardColor, ThemeLayoutHelper.borderColor), 576394920));
                ui.setElevationDp(amountCard, 3);
                amountCard.addView(ui.createGradientBadge(R.drawable.ic_wallet_charge, 54, 26, ThemeLayoutHelper.textSecondaryColor, -3562148));
                LinearLayout amountText = ui.createVerticalLayout();
                amountText.addView(ui.createTextView("شحن رصيد جديد", 16.5f, ThemeLayoutHelper.textColor, true));
                amountText.addView(ui.createTextView("اختر المبلغ من 1 إلى 10,000 د.ل", 12.5f, ThemeLayoutHelper.mutedTextColor, false));
                ViewGroup.MarginLayoutParams atp = ThemeLayoutHelper.createWeightedParams(); atp.setMarginStart(ui.dpToPx(14));
                amountCard.addView(amountText, atp);
                amountCard.addView(ui.createIcon(R.drawable.ic_chevron_left, ThemeLayoutHelper.outlineColor, 20));
                // Tapping the card starts the free-amount path; the range in its caption is text
                // only and is not enforced here.
                ui.setClickFeedback(amountCard, new PaymentActionTask(this, 2));
                content.addView(amountCard, ui.createTopMarginParams(10));

                // Quick-pick row — equal weighted pills
                LinearLayout quickRow = ui.createHorizontalLayout();
                // Turning off baseline alignment lets the weighted pills size by weight alone,
                // even when their text baselines differ.
                quickRow.setBaselineAligned(false);
                // Each pill passes its own amount string (for example "100") to ActionRunnable;
                // the " د.ل" suffix is added for display only.
                String[] quickAmounts = new String[]{"50", "100", "200", "500"};
                for (int qi = 0; qi < quickAmounts.length; qi++) {
                    final String quickAmount = quickAmounts[qi];
                    TextView pillChip = ui.createTextView(TextFormatter.concat(quickAmount, " د.ل"), 14, ThemeLayoutHelper.textPrimaryColor, true);
                    pillChip.setGravity(Gravity.CENTER);
                    pillChip.setPadding(0, ui.dpToPx(12), 0, ui.dpToPx(12));
                    pillChip.setBackground(ThemeLayoutHelper.createRippleDrawable(ui.createRoundedDrawable(14, ThemeLayoutHelper.accentColor, 0), 861607592));
                    ui.setClickFeedback(pillChip, new ActionRunnable(this, 15, quickAmount));
                    ViewGroup.MarginLayoutParams chipParams = ThemeLayoutHelper.createWeightedParams();
                    // Only pills after the first get a start margin, so the row keeps the same
                    // spacing between pills without an extra gap at the start edge.
                    if (qi > 0) chipParams.setMarginStart(ui.dpToPx(8));
                    quickRow.addView(pillChip, chipParams);
                }
                content.addView(quickRow, ui.createTopMarginParams(10));
            } else {
                // ── SUBSCRIBER: package selection ──
                ui.addSectionHeader(content, "اختر باقتك");
                // A missing or empty "packs" array shows an empty state; null entries inside the
                // array are skipped one by one.
                JSONArray packs = bootstrapData.optJSONArray("packs");
                if (packs == null || packs.length() == 0) {
                    ui.addEmptyState(content, R.drawable.ic_flash, "لا توجد باقات متاحة لهذا الحساب.", null);
                } else {
                    for (int pi = 0; pi < packs.length(); pi++) {
                        JSONObject pack = packs.optJSONObject(pi);
                        if (pack == null) continue;

                        LinearLayout packCard = ui.createHorizontalLayout();
                        packCard.setPadding(ui.dpToPx(14), ui.dpToPx(14), ui.dpToPx(16), ui.dpToPx(14));
                        packCard.setMinimumHeight(ui.dpToPx(80));
                        packCard.setBackground(ThemeLayoutHelper.createRippleDrawable(ui.createRoundedDrawable(22, ThemeLayoutHelper.cardColor, ThemeLayoutHelper.borderColor), 576394920));
                        ui.setElevationDp(packCard, 3);

                        // Bolt badge on the start side
                        View boltBadge = ui.createGradientBadge(R.drawable.ic_flash, 52, 26, -12643704, -8703018);
                        packCard.addView(boltBadge);

                        // Center column: pack name + duration chip
                        LinearLayout packDetails = ui.createVerticalLayout();
                        TextView packTitle = ui.createTextView(pack.optString("name"), 16, ThemeLayoutHelper.textColor, true);
                        packTitle.setMaxLines(2);
                        packDetails.addView(packTitle);
                        TextView durationPill = ui.createChip(ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, ThemeLayoutHelper.formatDayCount(pack.optInt("days")));
                        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dp.topMargin = ui.dpToPx(6);
                        packDetails.addView(durationPill, dp);
                        ViewGroup.MarginLayoutParams pdp = ThemeLayoutHelper.createWeightedParams();
                        pdp.setMarginStart(ui.dpToPx(14)); pdp.setMarginEnd(ui.dpToPx(8));
                        packCard.addView(packDetails, pdp);

                        // End column: price + currency
                        LinearLayout priceColumn = ui.createVerticalLayout();
                        priceColumn.setGravity(Gravity.CENTER_HORIZONTAL);
                        TextView priceText = ui.createTextView(pack.optString("price"), 22, ThemeLayoutHelper.textPrimaryColor, true);
                        // Forcing left-to-right stops the digits and decimal point of the price
                        // from being reordered inside the right-to-left layout.
                        priceText.setTextDirection(View.TEXT_DIRECTION_LTR);
                        priceColumn.addView(priceText);
                        priceColumn.addView(ui.createTextView("د.ل", 12, ThemeLayoutHelper.mutedTextColor, true));
                        packCard.addView(priceColumn);

                        // The tap hands the whole pack JSON to OrderClickListener, which later
                        // supplies its id and price to putPackOrAmount.
                        ui.setClickFeedback(packCard, new OrderClickListener(this, pack, 2));
                        content.addView(packCard, ui.createTopMarginParams(10));
                    }
                }
            }
        }

        // Activity Section
        ui.addSectionHeader(content, "عمليات الدفع الأخيرة");

        // History List
        JSONArray history = bootstrapData.optJSONArray("orders");
        // The history uses the same "orders" array that findPendingOrder scans, so what is listed
        // here matches what can block a new payment.
        if (history == null || history.length() == 0) {
            ui.addEmptyState(content, R.drawable.ic_receipt, "لا توجد عمليات دفع مسجلة.", "ستظهر هنا عمليات الدفع الإلكتروني وحالتها.");
        } else {
            for (int hIdx=0; hIdx<history.length(); hIdx++) {
                JSONObject order = history.optJSONObject(hIdx);
                if (order == null) continue;
                // Element 0 and element 1 become the row's two colors; statusIcon and statusText
                // use the same order fields.
                int[] colors = statusColors(order);
                ui.addRowItem(content, statusIcon(order), colors[0], colors[1], ThemeLayoutHelper.formatCurrency(order.optString("amount")), statusText(order), null, 0, new OrderClickListener(this, order, 1));
            }
        }

        ui.addPrimaryButton(content, "تحديث سجل الدفع", R.drawable.ic_sync, new PaymentActionTask(this, 8));
        // Animation runs last, after every child has been added, so it covers the whole screen.
        ui.animateChildrenIn(content);
    }

    /**
     * Checks run in this order: busy, then an unfinished checkout order found in the bootstrap
     * history (the user is sent to finish it instead of paying twice), then the OTP path, and
     * finally the payment form.
     */
    public final void proceedPayment(String typedAmount, JSONObject selectedPack) {
        if (busy) return;
        JSONObject pending = findPendingOrder();
        if (pending != null) { showIncompletePayment(pending); return; }
        if (bootstrapData.optBoolean("otp")) {
            if (busy) return;
            try {
                JSONObject otpMethodsRequest = newAction("methods");
                putPackOrAmount(otpMethodsRequest, selectedPack, typedAmount);
                // In OTP mode the server is first asked for the payment methods for this pack or
                // amount; OtpStartCallback receives the pack and amount so the flow can continue.
                submitRequest(otpMethodsRequest, new OtpStartCallback(this, selectedPack, typedAmount));
            }
            catch (Exception exception) { ui.showMessageDialog("راجع بيانات الدفع."); }
            return;
        }
        showPaymentForm(typedAmount, selectedPack);
    }

    /**
     * A pack sends its id and price as the expected amount. For example {"id":3,"price":"25"}
     * gives packId 3 and expectedAmount "25". Without a pack, the typed amount is sent as is. A
     * pack missing either field throws JSONException, which callers turn into a check-your-data
     * message.
     */
    public static void putPackOrAmount(JSONObject request, JSONObject selectedPack, String amount) throws JSONException {
        if (selectedPack != null) request.put("packId", selectedPack.getInt("id")).put("expectedAmount", selectedPack.getString("price"));
        else request.put("amount", amount);
    }

    /**
     * Returns the first order that is not direct and whose checkout is still valid, or null when
     * there is no bootstrap data or no such order. Direct (OTP) orders never count here.
     */
    public final JSONObject findPendingOrder() {
        JSONArray orders = bootstrapData == null ? null : bootstrapData.optJSONArray("orders");
        if (orders != null) for (int i=0; i<orders.length(); i++) { JSONObject order = orders.optJSONObject(i); if (order != null && !order.optBoolean("direct") && isCheckoutValid(order)) return order; }
        return null;
    }

    /**
     * The confirm action gives the pending order to OrderClickListener so payment resumes on the
     * same checkout instead of a new order being made.
     */
    public final void showIncompletePayment(final JSONObject pendingOrder) {
        String message = "المبلغ: " + ThemeLayoutHelper.formatCurrency(pendingOrder.optString("amount")) + "\nنكمّلوها من نفس صفحة الدفع، باش ما يتكررش الدفع.\nبعد ما تكتمل أو تنتهي مهلتها تقدر تختار باقة ثانية.";
        ui.showAlertDialog(R.drawable.ic_shield, "عندك عملية دفع لم تكتمل", message, "إكمال الدفع", "رجوع", new OrderClickListener(this, pendingOrder, 3));
    }

    /**
     * Forks on whether the profile phone normalizes to a valid number. If not, a full form screen
     * collects payer details. If it does, a create request is built straight from the profile and
     * only a confirmation dialog is shown.
     */
    public final void showPaymentForm(final String initialAmount, final JSONObject selectedPack) {
        if (busy) return;
        JSONObject profile = bootstrapData.optJSONObject("profile");
        final String defaultPhone = normalizePhone(profile == null ? "" : profile.optString("phone"));
        if (defaultPhone.isEmpty()) {
            if (busy) return;
            setScreenTitle(dealerMode ? "شحن الرصيد" : "تأكيد الباقة");
            LinearLayout content = (LinearLayout) screen.content;
            JSONObject fullProfile = profile == null ? new JSONObject() : profile;

            // Step 0 of the three-step indicator, so only the first step is shown as active.
            content.addView(buildStepIndicator(0), ui.createTopMarginParams(6));

            // Package / Amount card
            LinearLayout pkgCard = ui.addCard(content, 14);
            // A pack fixes the price, so the amount field is left null and only the free-amount
            // path gets an input.
            final InputField amountField;
            if (selectedPack != null) {
                LinearLayout packHeader = ui.createHorizontalLayout();
                View packIcon = ui.createGradientBadge(R.drawable.ic_flash, 48, 24, -12643704, -8703018);
                packHeader.addView(packIcon);
                LinearLayout packDetails = ui.createVerticalLayout();
                packDetails.addView(ui.createTextView(selectedPack.optString("name"), 17, ThemeLayoutHelper.textColor, true));
                packDetails.addView(ui.createTextView("مدة " + ThemeLayoutHelper.formatDayCount(selectedPack.optInt("days")), 13, ThemeLayoutHelper.mutedTextColor, false));
                ViewGroup.MarginLayoutParams pdp = ThemeLayoutHelper.createWeightedParams(); pdp.setMarginStart(ui.dpToPx(12));
                packHeader.addView(packDetails, pdp);
                pkgCard.addView(packHeader, ui.createTopMarginParams(0));
                ui.addDivider(pkgCard, 14);
                LinearLayout priceRow = ui.createHorizontalLayout();
                priceRow.addView(ui.createTextView("المبلغ المطلوب", 14, ThemeLayoutHelper.mutedTextColor, false), ThemeLayoutHelper.createWeightedParams());
                TextView totalPrice = ui.createTextView(ThemeLayoutHelper.formatCurrency(selectedPack.optString("price")), 22, ThemeLayoutHelper.textPrimaryColor, true);
                totalPrice.setTextDirection(View.TEXT_DIRECTION_LTR);
                priceRow.addView(totalPrice);
                pkgCard.addView(priceRow, ui.createTopMarginParams(10));
                amountField = null;
            } else {
                pkgCard.addView(ui.createTextView("مبلغ الشحن", 17, ThemeLayoutHelper.textColor, true));
                pkgCard.addView(ui.createTextView("من 1 إلى 10,000 د.ل يُضاف إلى محفظتك بعد تأكيد الدفع.", 12.5f, ThemeLayoutHelper.mutedTextColor, false));
                // The decimal flag lets amounts with fractions such as "12.50" be typed; a
                // quick-pick amount passed in arrives already filled in.
                amountField = ui.addInputField(pkgCard, "المبلغ بالدينار", "0.00", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        R.drawable.ic_coins, true);
                EditText amtInput = (EditText) amountField.editText; amtInput.setTextSize(22);
                if (initialAmount != null) amtInput.setText(initialAmount);
            }

            // Customer details card
            LinearLayout detailCard = ui.addCard(content, 14);
            detailCard.addView(ui.createTextView("بيانات الدافع", 17, ThemeLayoutHelper.textColor, true));
            detailCard.addView(ui.createTextView("تُرسل إلى EzonePay لتجهيز عملية الدفع فقط.", 12.5f, ThemeLayoutHelper.mutedTextColor, false));

            InputField firstNameField = ui.addInputField(detailCard, "الاسم الأول", "الاسم الأول", InputType.TYPE_CLASS_TEXT, R.drawable.ic_user, false);
            InputField lastNameField = ui.addInputField(detailCard, "اسم العائلة", "اسم العائلة", InputType.TYPE_CLASS_TEXT, R.drawable.ic_user, false);
            String existingName = fullProfile.optString("name").trim();
            // The name splits on whitespace into at most two parts, so "Ali Ahmed Salem" fills
            // first "Ali" and last "Ahmed Salem". A one-word name leaves the last-name field
            // empty.
            String[] nameSplit = existingName.split("\\s+", 2);
            String firstName = nameSplit[0];
            ((EditText) firstNameField.editText).setText(firstName);
            if (nameSplit.length > 1) ((EditText) lastNameField.editText).setText(nameSplit[1]);

            // Filled with the raw profile phone, which on this path did not normalize, so the user
            // can correct it.
            InputField phoneField = ui.addInputField(detailCard, "رقم الهاتف", "09xxxxxxxx", InputType.TYPE_CLASS_PHONE, R.drawable.ic_phone, true);
            String existingPhone = fullProfile.optString("phone");
            ((EditText) phoneField.editText).setText(existingPhone);

            // Secure payment note
            ui.addInfoCard(content, R.drawable.ic_shield, ThemeLayoutHelper.successColor, ThemeLayoutHelper.successTintColor, "دفع آمن", "بعد المراجعة تُكمل التحقق لدى EzonePay داخل التطبيق. لا يُعتمد الدفع إلا بعد تأكيد الخادم.");

            // The task gets the pack, the optional amount field and the three detail fields;
            // reading and checking them happens there.
            ui.addSecondaryButton(content, "مراجعة ومتابعة", R.drawable.ic_shield, new BackgroundTask(this, selectedPack, amountField, firstNameField, lastNameField, phoneField, 2));
            ui.animateChildrenIn(content);
            return;
        }
        // Split the profile name; missing parts fall back to defaults
        String[] nameParts = (profile.optString("name").trim() + " ").split("\\s+", 2);
        String firstName = nameParts[0].isEmpty() ? "مشترك" : nameParts[0];
        String lastName = nameParts.length > 1 && !nameParts[1].trim().isEmpty() ? nameParts[1].trim() : "نسيم";
        try {
            // Only used for the dialog text: the pack's price, or the typed amount when there is
            // no pack.
            String requestAmount = selectedPack != null ? selectedPack.getString("price") : initialAmount;
            JSONObject paymentRequest = newAction("create");
            putPackOrAmount(paymentRequest, selectedPack, initialAmount);
            // A random UUID with its dashes removed (32 hex characters) is made once per dialog,
            // so confirming this dialog always sends the same key.
            JSONObject createRequest = paymentRequest.put("requestKey", UUID.randomUUID().toString().replace("-", ""))
                    .put("firstName", firstName).put("lastName", lastName).put("phone", defaultPhone);
            String packName = selectedPack != null ? selectedPack.optString("name") : "شحن المحفظة";
            ui.showAlertDialog(R.drawable.ic_shield, packName, "ادفع " + ThemeLayoutHelper.formatCurrency(requestAmount) + " عبر صفحة الدفع الآمنة.\nبعد الدفع ترجع للتطبيق تلقائيًا.", "ادفع الآن", "رجوع", new OrderClickListener(this, createRequest, 4));
        } catch (Exception exception) { ui.showMessageDialog("راجع بيانات الدفع."); }
    }

    /**
     * The details screen is rebuilt before the request, which also closes any checkout WebView. If
     * the order has no id, getString throws, the exception is swallowed, and no request is sent.
     */
    public final void checkStatus() {
        showOrderDetails();
        try {
            submitRequest(newAction("status").put("orderId", currentOrder.getString("id")), new PaymentCallback(this, 0));
        } catch (Exception ignored) {}
    }

    /**
     * Needs currentOrder to be set. The screen has a status card, reference and method details,
     * actions that depend on the order's state (OTP entry, checkout, receipt), refresh and history
     * rows, and a support note.
     */
    public final void showOrderDetails() {
        setScreenTitle("تفاصيل عملية الدفع");
        LinearLayout content = (LinearLayout) screen.content;
        int[] statusColors = statusColors(currentOrder);

        // Status card
        LinearLayout heroCard = ui.createVerticalLayout();
        heroCard.setGravity(Gravity.CENTER_HORIZONTAL);
        heroCard.setBackground(ui.createRoundedDrawable(24, ThemeLayoutHelper.cardColor, ThemeLayoutHelper.borderColor));
        ui.setElevationDp(heroCard, 3);
        heroCard.setPadding(ui.dpToPx(20), ui.dpToPx(24), ui.dpToPx(20), ui.dpToPx(22));
        FrameLayout statusDot = ui.createIconBadge(statusIcon(currentOrder), statusColors[0], statusColors[1], 76, 36, true);
        heroCard.addView(statusDot);
        TextView statusTitle = ui.createTextView(statusText(currentOrder), 16, statusColors[0], true);
        statusTitle.setGravity(Gravity.CENTER);
        heroCard.addView(statusTitle, ui.createTopMarginParams(14));
        TextView heroAmount = ui.createTextView(ThemeLayoutHelper.formatCurrency(currentOrder.optString("amount")), 32, ThemeLayoutHelper.textColor, true);
        heroAmount.setTextDirection(View.TEXT_DIRECTION_LTR);
        heroAmount.setGravity(Gravity.CENTER);
        heroCard.addView(heroAmount, ui.createTopMarginParams(4));
        heroCard.addView(ui.createTextView(dealerMode ? "شحن محفظة الموزع" : "تجديد اشتراك نسيم", 13, ThemeLayoutHelper.mutedTextColor, false), ui.createTopMarginParams(2));
        content.addView(heroCard, ui.createTopMarginParams(6));

        // Details card
        LinearLayout detailsCard = ui.addCard(content, 14);
        addDetailRow(detailsCard, "المرجع", currentOrder.optString("id"), true);
        if (!currentOrder.optString("methodName").isEmpty()) {
            if (detailsCard.getChildCount() > 0) ui.addDivider(detailsCard, 12);
            LinearLayout methodRow = ui.createHorizontalLayout();
            methodRow.setGravity(Gravity.CENTER_VERTICAL);
            methodRow.addView(ui.createTextView("طريقة الدفع", 13.5f, ThemeLayoutHelper.mutedTextColor, false), ThemeLayoutHelper.createWeightedParams());
            methodRow.addView(ui.createTextView(currentOrder.optString("methodName"), 14.5f, ThemeLayoutHelper.textColor, true));
            if (!currentOrder.optString("methodLogo").isEmpty()) {
                View methodLogo = createLogoView(R.drawable.ic_wallet, currentOrder.optString("methodLogo"));
                methodLogo.setLayoutParams(new LinearLayout.LayoutParams(ui.dpToPx(32), ui.dpToPx(32)));
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(ui.dpToPx(32), ui.dpToPx(32));
                mlp.setMarginStart(ui.dpToPx(8));
                methodRow.addView(methodLogo, mlp);
            }
            detailsCard.addView(methodRow, ui.createTopMarginParams(12));
        }
        // Direct OTP orders jump to step 3 and get a code-entry button instead of a checkout link.
        if (isDirectOtpPending(currentOrder)) {
            content.addView(buildStepIndicator(2), ui.createTopMarginParams(16));
            ui.addDangerButton(content, "إدخال رمز التأكيد", R.drawable.ic_key, new PaymentActionTask(this, 4));
        }
        JSONObject receipt = currentOrder.optJSONObject("receipt");
        if (receipt != null) {
            // Each receipt line is added only if its key is present, so a subscriber receipt and a
            // dealer receipt each show only their own fields.
            if (receipt.has("balanceAfter")) addDetailRow(detailsCard, "الرصيد بعد الشحن", ThemeLayoutHelper.formatCurrency(receipt.optString("balanceAfter")), false);
            if (receipt.has("newExpiry")) addDetailRow(detailsCard, "تاريخ الانتهاء الجديد", ThemeLayoutHelper.formatDate(receipt.optString("newExpiry")), false);
        }

        // Step indicator + CTA for pending payments
        boolean canPay = "pending".equals(currentOrder.optString("paymentState")) && !currentOrder.optString("checkoutUrl").isEmpty() && currentOrder.optLong("expiresAt") > System.currentTimeMillis() / 1000;
        if (canPay) {
            content.addView(buildStepIndicator(2), ui.createTopMarginParams(16));
            ui.addDangerButton(content, "إتمام الدفع عبر EzonePay", R.drawable.ic_shield, new PaymentActionTask(this, 5));
        }

        // Receipt once the order is fulfilled
        if ("completed".equals(currentOrder.optString("fulfilmentState"))) ui.addSecondaryButton(content, "عرض الإيصال", R.drawable.ic_receipt, new PaymentActionTask(this, 6));
        ui.addPrimaryButton(content, "تحديث حالة العملية", R.drawable.ic_sync, new PaymentActionTask(this, 7));
        ui.addRowItem(content, R.drawable.ic_history, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, "جميع عمليات الدفع", null, null, 0, new PaymentActionTask(this, 8));

        // Support note
        ui.addInfoCard(content, R.drawable.ic_info, ThemeLayoutHelper.mutedTextColor, ThemeLayoutHelper.pageBackgroundColor, null, "إذا خُصم المبلغ ولم تظهر النتيجة، حدّث الحالة أو تواصل مع الدعم بالمرجع. لا تكرر الدفع.");
        ui.animateChildrenIn(content);
    }

    /**
     * Adds a label and value row with a divider above every row except the first. A null or empty
     * value shows an em dash. Weights 1 and 1.4 give the value about 58% of the width (1.4 / 2.4).
     */
    public final void addDetailRow(LinearLayout card, String label, String value, boolean copyable) {
        if (card.getChildCount() > 0) ui.addDivider(card, 12);
        LinearLayout row = ui.createHorizontalLayout();
        TextView labelTv = ui.createTextView(label, 13.5f, ThemeLayoutHelper.mutedTextColor, false);
        row.addView(labelTv, ThemeLayoutHelper.createWeightedParams());
        TextView valueTv = ui.createTextView(value == null || value.isEmpty() ? "—" : value, 14.5f, ThemeLayoutHelper.textColor, true);
        valueTv.setTextDirection(View.TEXT_DIRECTION_LTR);
        valueTv.setTextIsSelectable(copyable);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        valueTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        row.addView(valueTv, vlp);
        card.addView(row, ui.createTopMarginParams(card.getChildCount() > 0 ? 12 : 0));
    }

    // Icon badge; when a logo URL is given, the badge image is replaced by the loaded logo
    public final FrameLayout createLogoView(int iconRes, String logoUrl) {
        FrameLayout badge = ui.createIconBadge(iconRes, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, 60, 30, true);
        // The logo replaces the badge image only if the badge's first child is an ImageView;
        // otherwise the plain icon badge is returned unchanged.
        if (logoUrl != null && !logoUrl.isEmpty() && badge.getChildAt(0) instanceof ImageView) {
            ImageView logo = (ImageView) badge.getChildAt(0);
            badge.setBackground(ui.createRoundedDrawable(18, -1, ThemeLayoutHelper.borderColor));
            logo.setLayoutParams(new FrameLayout.LayoutParams(ui.dpToPx(48), ui.dpToPx(48), Gravity.CENTER));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.load(logo, logoUrl);
        }
        return badge;
    }

    /**
     * expiresAt is compared in seconds against the current time in milliseconds divided by 1000. A
     * missing expiresAt reads as 0, so such an order is never valid.
     */
    public static boolean isCheckoutValid(JSONObject order) {
        return "pending".equals(order.optString("paymentState")) && !order.optString("checkoutUrl").isEmpty() && order.optLong("expiresAt") > System.currentTimeMillis() / 1000;
    }

    /**
     * True only for the "create" and "otp-start" actions.
     */
    public static boolean isStartAction(JSONObject request) {
        String action = request.optString("action");
        return "create".equals(action) || "otp-start".equals(action);
    }

    /**
     * Completed fulfilment or a paid state wins over every other state; anything not matched is
     * treated as waiting.
     */
    public static int statusIcon(JSONObject order) {
        String fulfilment = order.optString("fulfilmentState");
        String payment = order.optString("paymentState");
        if ("completed".equals(fulfilment) || "paid".equals(payment)) return R.drawable.ic_check_circle;
        if ("failed".equals(payment) || "cancelled".equals(payment)) return R.drawable.ic_error;
        if ("refunded".equals(payment)) return R.drawable.ic_refund;
        return R.drawable.ic_schedule;
    }

    /**
     * Fulfilment states are checked before payment states, so a paid order under review shows the
     * review warning. After those come the direct OTP wait, a missing checkout URL and, last, an
     * expired link.
     */
    public static String statusText(JSONObject order) {
        if ("completed".equals(order.optString("fulfilmentState"))) return "اكتملت العملية";
        if ("review".equals(order.optString("fulfilmentState"))) return "تحتاج مراجعة الدعم — لا تكرر الدفع";
        if ("paid".equals(order.optString("paymentState"))) return "تم الدفع • جارٍ تنفيذ الخدمة";
        if ("refunded".equals(order.optString("paymentState"))) return "تم رد الدفع";
        if ("failed".equals(order.optString("paymentState"))) return "لم يكتمل الدفع";
        if ("cancelled".equals(order.optString("paymentState"))) return "أُلغيت العملية";
        if (isDirectOtpPending(order)) return "بانتظار رمز التأكيد";
        if (order.optString("checkoutUrl").isEmpty()) return "بانتظار مراجعة تجهيز الدفع";
        if (order.optLong("expiresAt") <= System.currentTimeMillis() / 1000) return "انتهت مهلة الرابط • راجع الحالة";
        return "بانتظار الدفع";
    }

    /**
     * Returns a two-color pair for the order; pending, unknown and expired orders all fall through
     * to the final pair.
     */
    public static int[] statusColors(JSONObject order) {
        String fulfilment = order.optString("fulfilmentState");
        String payment = order.optString("paymentState");
        if ("completed".equals(fulfilment)) return new int[]{ThemeLayoutHelper.successColor, ThemeLayoutHelper.successTintColor};
        if ("paid".equals(payment)) return new int[]{ThemeLayoutHelper.successColor, ThemeLayoutHelper.successTintColor};
        if ("refunded".equals(payment)) return new int[]{ThemeLayoutHelper.dangerColor, ThemeLayoutHelper.infoColor};
        if ("failed".equals(payment) || "cancelled".equals(payment)) return new int[]{ThemeLayoutHelper.errorColor, ThemeLayoutHelper.chipColor};
        return new int[]{ThemeLayoutHelper.highlightColor, ThemeLayoutHelper.warnColor};
    }

    // Direct (OTP) order still waiting for its confirmation code
    public static boolean isDirectOtpPending(JSONObject order) {
        return order.optBoolean("direct") && "pending".equals(order.optString("paymentState")) && !"completed".equals(order.optString("fulfilmentState"));
    }

    // Replaces Arabic-Indic digits with ASCII digits
    public static String toLatinDigits(String text) {
        // Index i of the string is replaced by the character i + 48, which is the ASCII digit i,
        // so "٠٩١" becomes "091".
        for (int i = 0; i < 10; i++) text = text.replace("\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669".charAt(i), (char) (i + 48));
        return text;
    }

    /**
     * The method drops non-digits, strips one prefix (00218, then 218, then a single leading 0)
     * and accepts only 9 followed by eight digits. For example "+218 91-234-5678" gives
     * "912345678", which returns "0912345678". Null or any other shape returns "".
     */
    public static String normalizePhone(String phone) {
        String normalized = toLatinDigits(phone == null ? "" : phone).replaceAll("[^0-9]", "");
        if (normalized.startsWith("00218")) normalized = normalized.substring(5); else if (normalized.startsWith("218")) normalized = normalized.substring(3); else if (normalized.startsWith("0")) normalized = normalized.substring(1);
        if (normalized.matches("9[0-9]{8}")) return "0" + normalized;
        return "";
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void openCheckout() {
        String url = currentOrder.optString("checkoutUrl");
        Uri checkout = Uri.parse(url);
        String host = checkout.getHost();
        if (!"https".equals(checkout.getScheme()) || host == null || !(host.equals("ezonepay.ly") || host.endsWith(".ezonepay.ly")) || checkout.getUserInfo() != null) {
            ui.showMessageDialog("رابط الدفع غير صالح.");
            return;
        }
        setScreenTitle("تأكيد الدفع الآمن");
        ((LinearLayout) screen.root).removeView((ScrollView) screen.scroll);
        LinearLayout wrapper = ui.createVerticalLayout();

        // ===== Secure header: shield icon, checkout host and label =====
        LinearLayout secureBar = ui.createHorizontalLayout();
        secureBar.setBackgroundColor(ThemeLayoutHelper.successTintColor);
        secureBar.setPadding(ui.dpToPx(16), ui.dpToPx(8), ui.dpToPx(16), ui.dpToPx(8));
        secureBar.addView(ui.createIcon(R.drawable.ic_shield, ThemeLayoutHelper.successColor, 16));
        // The label starts with the checked host and is also handed to the page client below.
        TextView domainLabel = ui.createTextView(host, 12.5f, ThemeLayoutHelper.successColor, true);
        domainLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
        ViewGroup.MarginLayoutParams domainParams = ThemeLayoutHelper.createWeightedParams();
        domainParams.setMarginStart(ui.dpToPx(8));
        secureBar.addView(domainLabel, domainParams);
        secureBar.addView(ui.createTextView("اتصال آمن", 12, ThemeLayoutHelper.successColor, true));
        wrapper.addView(secureBar, ui.createTopMarginParams(6));

        // Thin progress hairline
        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(ThemeLayoutHelper.successColor));
        wrapper.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dpToPx(3)));

        webView = new WebView(this);
        // JavaScript and DOM storage are enabled for the checkout page. File and content access
        // stay off, and HTTP subresources are never loaded into the HTTPS page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new PaymentWebViewClient(this, domainLabel));
        webView.setWebChromeClient(new ProgressChromeClient(progress));
        // Zero height with weight 1 makes the WebView fill the space left between the progress
        // line and the footer.
        wrapper.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout footer = ui.createVerticalLayout();
        footer.setBackgroundColor(ThemeLayoutHelper.cardColor);
        footer.setElevation(ui.dpToPx(10));
        footer.setPadding(ui.dpToPx(16), 0, ui.dpToPx(16), ui.dpToPx(10));
        ui.addPrimaryButton(footer, "رجوع إلى حالة العملية", R.drawable.ic_arrow_back, new PaymentActionTask(this, 0));
        wrapper.addView(footer, ui.createTopMarginParams(0));
        // Insert the checkout view at index 2 of the sheet root, filling the remaining height.
        ((LinearLayout) screen.root).addView(wrapper, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Apply window insets on top of the header's original top padding.
        {
            PageSheet sh = screen;
            // The sheet's current top padding is captured once, before insets are applied, and
            // passed to the listener as its base.
            final int basePadBottom = ((LinearLayout) sh.sheet).getPaddingTop();
            ((LinearLayout) screen.root).setOnApplyWindowInsetsListener(new PaddingInsetsListener(this, sh, basePadBottom));
            ((LinearLayout) screen.root).requestApplyInsets();
        }
        webView.loadUrl(url);
        // The timeout is posted only after the load starts; releaseWebView removes it if the
        // screen changes first.
        timeoutTask = new PaymentActionTask(this, 1);
        mainHandler.postDelayed(timeoutTask, 8000);
    }

    /**
     * The timeout is removed before the WebView is destroyed, and stopLoading runs before destroy.
     * Setting webView to null makes onBackPressed stop routing to checkStatus.
     */
    public final void releaseWebView() { if (timeoutTask != null) { mainHandler.removeCallbacks(timeoutTask); timeoutTask = null; } if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; } }

    /**
     * The details screen is rebuilt behind the dialog. Showing a Dialog on a finishing or
     * destroyed activity fails, so the method returns early in that case.
     */
    public final void showOtpDialog() {
        showOrderDetails();
        if (isFinishing() || isDestroyed()) return;
        LinearLayout content = ui.createVerticalLayout();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(createLogoView(R.drawable.ic_key, currentOrder.optString("methodLogo")));
        String method = currentOrder.optString("methodName");
        TextView title = ui.createTextView("أدخل الرمز الذي وصلك" + (method.isEmpty() ? "" : " من " + method), 18, ThemeLayoutHelper.textColor, true);
        title.setGravity(Gravity.CENTER); content.addView(title, ui.createTopMarginParams(14));
        TextView message = ui.createTextView(TextFormatter.appendAndBuild(new StringBuilder("لدفع ").append(ThemeLayoutHelper.formatCurrency(currentOrder.optString("amount"))), dealerMode ? " وشحن محفظتك." : " وتجديد اشتراكك.", "\nلا يُخصم أي مبلغ قبل إدخال الرمز."), 14, ThemeLayoutHelper.mutedTextColor, false);
        message.setGravity(Gravity.CENTER); message.setLineSpacing(ui.dpToPx(3), 1f);
        content.addView(message, ui.createTopMarginParams(6));
        InputField otpField = ui.addInputField(content, "رمز التأكيد", "••••••", InputType.TYPE_CLASS_NUMBER, R.drawable.ic_key, true);
        EditText otpInput = (EditText) otpField.editText; otpInput.setTextSize(26); otpInput.setGravity(Gravity.CENTER);
        // The autofill hint lets autofill services offer an incoming SMS code for this field.
        otpInput.setAutofillHints("smsOTPCode"); otpInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        final Dialog dialog = ui.createDialog(content);
        // The confirm tap goes to ConfirmOtpListener, which gets the code field and the dialog it
        // can close.
        ui.addSecondaryButton(content, "تأكيد الدفع", R.drawable.ic_check_circle, new DialogRunnable(7))
                .setOnClickListener(new ConfirmOtpListener(this, otpField, dialog, 0));
        TextView clear = ui.createTextView("لم يصلك الرمز؟ أغلق وحدّث الحالة بعد دقيقة", 14, ThemeLayoutHelper.mutedTextColor, true);
        clear.setGravity(Gravity.CENTER); clear.setMinHeight(ui.dpToPx(48));
        clear.setOnClickListener(new DismissClickListener(dialog, 1));
        content.addView(clear, ui.createTopMarginParams(6));
        Window window = dialog.getWindow();
        // The keyboard opens with the dialog, and the window resizes so the field and buttons stay
        // visible above it.
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show(); otpInput.requestFocus();
    }

    /**
     * A small white label with an icon, used inside the hero card's trust row.
     */
    public final LinearLayout buildInfoTile(int iconRes, String text) {
        LinearLayout tile = ui.createHorizontalLayout();
        View icon = ui.createIcon(iconRes, -3562148, 16);
        tile.addView(icon);
        TextView tv = ui.createTextView(text, 12, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(ui.dpToPx(6));
        tile.addView(tv, lp);
        return tile;
    }

    /**
     * Steps with index up to currentStep are active, and connector i is colored when i is below
     * currentStep. At 0 only the first dot is active. At 2 all three dots and both connectors are
     * active.
     */
    public final LinearLayout buildStepIndicator(int currentStep) {
        LinearLayout stepper = ui.createHorizontalLayout();
        stepper.setGravity(Gravity.CENTER);
        String[] labels = {"البيانات", "المراجعة", "الدفع"};
        for (int si = 0; si < 3; si++) {
            boolean active = si <= currentStep;
            LinearLayout stepDot = ui.createHorizontalLayout();
            TextView dot = ui.createTextView(String.valueOf(si + 1), 12.5f, active ? 0xFFFFFFFF : ThemeLayoutHelper.mutedTextColor, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(ThemeLayoutHelper.createCircleDrawable(active ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.handleColor));
            LinearLayout.LayoutParams dotSize = new LinearLayout.LayoutParams(ui.dpToPx(24), ui.dpToPx(24));
            stepDot.addView(dot, dotSize);
            TextView stepLabel = ui.createTextView(labels[si], 12.5f, active ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.mutedTextColor, active);
            LinearLayout.LayoutParams sll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sll.setMarginStart(ui.dpToPx(6)); stepDot.addView(stepLabel, sll);
            stepper.addView(stepDot);
            if (si < 2) {
                View connector = new View(this);
                connector.setBackgroundColor(si < currentStep ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.handleColor);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ui.dpToPx(2), 1);
                cp.setMarginStart(ui.dpToPx(8)); cp.setMarginEnd(ui.dpToPx(8));
                stepper.addView(connector, cp);
            }
        }
        stepper.setPadding(ui.dpToPx(6), ui.dpToPx(4), ui.dpToPx(6), ui.dpToPx(4));
        return stepper;
    }
}
