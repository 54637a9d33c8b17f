/*
 * Runs the dealer section of the app: it signs a dealer in, loads the account, and draws every
 * dealer screen in code. onCreate checks the stored session token. With no token it shows the
 * login form. With a token it shows a loading placeholder, then either a biometric unlock dialog
 * or the bootstrap request. Each show method sets currentScreen and rebuilds the page through
 * showPage, and onBackPressed reads that key to pick where Back goes. Network calls go through
 * request, which raises the busy flag and runs a BackgroundRequestTask on the single-thread
 * executor, with response handler objects carrying the result. Camera scans come back through
 * onActivityResult, where ML Kit text recognition reads the first scanned page.
 */
package ly.lsat.subscriber;

import static app.ui.ThemeLayoutHelper.accentColor;
import static app.ui.ThemeLayoutHelper.chipColor;
import static app.ui.ThemeLayoutHelper.dangerColor;
import static app.ui.ThemeLayoutHelper.dividerColor;
import static app.ui.ThemeLayoutHelper.errorColor;
import static app.ui.ThemeLayoutHelper.highlightColor;
import static app.ui.ThemeLayoutHelper.hintColor;
import static app.ui.ThemeLayoutHelper.infoColor;
import static app.ui.ThemeLayoutHelper.mutedTextColor;
import static app.ui.ThemeLayoutHelper.outlineColor;
import static app.ui.ThemeLayoutHelper.pageBackgroundColor;
import static app.ui.ThemeLayoutHelper.primaryColor;
import static app.ui.ThemeLayoutHelper.successColor;
import static app.ui.ThemeLayoutHelper.successTintColor;
import static app.ui.ThemeLayoutHelper.textColor;
import static app.ui.ThemeLayoutHelper.textSecondaryColor;
import static app.ui.ThemeLayoutHelper.warnColor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.mlkit.vision.common.InputImage;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import app.auth.LoginCallback;

import app.form.ActionRunnable;
import app.form.InputField;
import app.form.RefreshListener;

import page.PageSheet;

import app.runtime.ActionTask;

import app.saved.SavedActionCallback;

import selection.SelectionState;

import app.ui.ArcWaveDrawable;
import app.ui.BackgroundRequestTask;
import app.ui.BiometricLock;
import app.ui.ConfirmOtpListener;
import app.ui.DealTask;
import app.ui.DealerActionTask;
import app.ui.DealerItemTask;
import app.ui.DealerResponseHandler;
import app.ui.DispatchRunnable;
import app.ui.EncryptedSessionStore;
import app.ui.LookupTask;
import app.ui.RequestSender;
import app.ui.ScanFailureListener;
import app.ui.ThemeLayoutHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DealerActivity extends Activity {
    /**
     * Request code that onActivityResult matches; results arriving with any other code go to the
     * superclass untouched.
     */
    public static final int SCAN_REQUEST_CODE = 7301;
    public ThemeLayoutHelper ui;
    public EncryptedSessionStore session;
    /**
     * One worker thread, so queued requests and the pending-area check in showHome run one at a
     * time in submission order; onDestroy shuts it down with shutdownNow, which drops anything
     * still queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced by every showPage call together with content and progress, so any view reference
     * captured before a page change belongs to the old, detached tree.
     */
    public PageSheet scaffold;
    public LinearLayout content;
    public ProgressBar progress;
    /**
     * Holds the biometric lock dialog; onCreate and onStart both check isShowing before creating
     * another so two lock dialogs never stack.
     */
    public Dialog dialog;
    /**
     * Null while logged out and until bootstrap data arrives; showHome, showSubscriber and
     * dealerUserId dereference it without a check, so those must run only once it is set, while
     * onBackPressed, onStart and request guard against null.
     */
    public JSONObject dealerInfo;
    /**
     * Target for applyScannedNumber; while null, a recognized number is silently discarded.
     */
    public InputField cardField;
    /**
     * Set by request before queuing work; while true, further request calls return without sending
     * and onBackPressed does nothing at all.
     */
    public boolean busy = false;
    /**
     * Makes showLogin auto-start the biometric attempt only once per activity instance, even if
     * the login page is rebuilt later, for example after a logout.
     */
    public boolean biometricPrompted = false;

    /**
     * Key string that onBackPressed switches on; each screen method writes its own value before
     * building the page.
     */
    public String currentScreen = "login";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screenshots are blocked from the very first frame; showPage later sets or clears this
        // flag for each screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ui = new ThemeLayoutHelper(this);
        ui.busyCheck = new DealerResponseHandler(this, 0);
        ui.applySystemBars(false);
        session = new EncryptedSessionStore(this, "dealer_session", "lebda.dealer.session.v1");
        // A null token means no saved session, so only the login form can be shown; any non-null
        // token is treated as a session to resume.
        if (session.getToken() == null) {
            showLogin();
        } else {
            // A placeholder page with a retry button is drawn at once so the screen is not blank
            // while the unlock dialog or bootstrap request is pending.
            showPage("قسم الموزعين", "جارٍ تحميل حسابك…",
                    false, new DealerActionTask(this, 7));
            ui.addEmptyState(content, R.drawable.ic_dealer,
                    "جارٍ تحميل حساب الموزع…",
                    "إذا تأخر التحميل تحقق من الإنترنت ثم أعد المحاولة.");
            ui.addSecondaryButton(content, "إعادة المحاولة", R.drawable.ic_sync, new DealerActionTask(this, 11));
            // When unlock is required, bootstrap is not requested here; the dialog receives the
            // retry task to run afterwards. The early return avoids replacing a dialog that is
            // already on screen.
            if (BiometricLock.shouldRequireUnlock(this, "dealer")) {
                DealerActionTask retry = new DealerActionTask(this, 11);
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                dialog = BiometricLock.showBiometricLockDialog(this, ui, retry);
            } else {
                loadBootstrap();
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Relocks on return to the foreground, but only when an account is already loaded, a token
        // exists, the lock is enabled and no dialog is up. On the first start after onCreate,
        // dealerInfo is still null because bootstrap runs asynchronously, so no second dialog
        // appears. No follow-up task is passed here, unlike the retry task in onCreate.
        if (dealerInfo != null && session.getToken() != null
                && BiometricLock.shouldRequireUnlock(this, "dealer")
                && (dialog == null || !dialog.isShowing())) {
            dialog = BiometricLock.showBiometricLockDialog(this, ui, null);
        }
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed before the window goes away; shutdownNow then interrupts a
        // running request and discards queued ones, so their handlers never fire.
        if (dialog != null) dialog.dismiss();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // While a request is in flight, Back is swallowed completely, including leaving the
        // activity.
        if (busy) return;
        // The form and manage screens go back to their lists by reloading them from the server,
        // not by redrawing cached data: tech-form requests tech-list and visit-manage requests
        // visit-list.
        if (dealerInfo != null && "tech-form".equals(currentScreen)) {
            request("tech-list", null, new DealerResponseHandler(this, 13));
            return;
        }
        if (dealerInfo != null && "visit-manage".equals(currentScreen)) {
            request("visit-list", null, new DealerResponseHandler(this, 10));
            return;
        }
        if (dealerInfo != null && "visits".equals(currentScreen)) {
            showHome();
            return;
        }
        // Every top-level screen returns home without a request, for example quote goes straight
        // to showHome. Login, home, and anything unlisted, or any screen while dealerInfo is null,
        // falls through to the default Back.
        if (dealerInfo != null && ("ops".equals(currentScreen) || "add".equals(currentScreen)
                || "search".equals(currentScreen) || "subscriber".equals(currentScreen)
                || "quote".equals(currentScreen) || "history".equals(currentScreen)
                || "technicians".equals(currentScreen))) {
            showHome();
            return;
        }
        super.onBackPressed();
    }

    public final void showLogin() {
        // Clearing dealerInfo makes Back fall through to the default and stops onStart from
        // relocking a logged-out screen.
        dealerInfo = null;
        currentScreen = "login";
        showPage("دخول الموزعين", "بوابة الموزع",
                true, new DealerActionTask(this, 7));

        LinearLayout card = ui.addCard(content, 8);
        card.setPadding(ui.dpToPx(20), ui.dpToPx(22), ui.dpToPx(20), ui.dpToPx(22));

        LinearLayout head = ui.createHorizontalLayout();
        head.addView(ui.createGradientBadge(R.drawable.ic_dealer, 56, 28, textSecondaryColor, 0xFFC9A55C));
        LinearLayout headText = ui.createVerticalLayout();
        headText.addView(ui.createTextView("حساب الموزع", 20, textColor, true));
        headText.addView(ui.createTextView("استخدم حساب الموزع الموجود في المنظومة.", 13, mutedTextColor, false));
        LinearLayout.LayoutParams headTextParams = ThemeLayoutHelper.createWeightedParams();
        headTextParams.setMarginStart(ui.dpToPx(14));
        head.addView(headText, headTextParams);
        card.addView(head, ui.createTopMarginParams(0));

        // Decides both whether the biometric button appears and which session notice text is
        // shown; the same tryBiometric task backs the button and the delayed auto-start.
        final boolean bioAvailable = BiometricLock.canLoginWithBiometric(this, "dealer");
        DealerActionTask tryBiometric = new DealerActionTask(this, 10);
        if (bioAvailable) {
            ui.addPrimaryButton(card, "الدخول بالبصمة", R.drawable.ic_shield, tryBiometric);
            TextView or = ui.createTextView("أو أدخل بياناتك", 12.5f, mutedTextColor, false);
            or.setGravity(Gravity.CENTER);
            card.addView(or, ui.createTopMarginParams(14));
        }

        InputField username = ui.addInputField(card, "اسم المستخدم", "username", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, R.drawable.ic_user, true);
        InputField password = ui.addInputField(card, "كلمة المرور", "••••••••",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, R.drawable.ic_shield, true);

        ImageView eye = ui.createIcon(R.drawable.ic_visibility, mutedTextColor, 22);
        eye.setPadding(0, 0, 0, 0);
        eye.setContentDescription("إظهار كلمة المرور");
        eye.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // A one-element array gives the click listener mutable visibility state shared with this
        // scope; it starts at false.
        boolean[] hidden = {false};
        eye.setOnClickListener(new ConfirmOtpListener(hidden, password, eye, 1));
        ((LinearLayout) password.container).addView(eye);

        ui.addDangerButton(card, "دخول الموزع", R.drawable.ic_shield,
                new ActionRunnable(this, username, password, 9));
        ui.addInfoCard(content, R.drawable.ic_schedule, textSecondaryColor, hintColor, null,
                bioAvailable
                        ? "تنتهي الجلسة بعد 6 ساعات من الدخول، وتقدر ترجع ببصمتك مباشرة."
                        : "تنتهي الجلسة بعد 6 ساعات من الدخول.");
        ui.addRowItem(content, R.drawable.ic_user, primaryColor, accentColor,
                "العودة لقسم المشتركين", null, null, 0, new DealerActionTask(this, 7));
        ui.animateChildrenIn(content);

        // Auto-starts the biometric attempt once, posted 350 ms later on content's message queue
        // rather than run while the page is still being built.
        if (bioAvailable && !biometricPrompted) {
            biometricPrompted = true;
            content.postDelayed(tryBiometric, 350);
        }
    }

    public final void loadBootstrap() {
        // Sent with no payload; request sends user id 0 here because dealerInfo may still be null
        // at this point.
        request("bootstrap", null, new DealerResponseHandler(this, 6));
    }

    public final void showHome() {
        // Requires dealerInfo to be loaded: its name, groupId, balance, flags and permissions feed
        // every section below.
        currentScreen = "home";
        showPage(dealerInfo.optString("name"), "حساب الموزع • المجموعة " + dealerInfo.optInt("groupId"),
                false, new DealerActionTask(this, 7));
        ImageView refresh = ui.createIconButton(R.drawable.ic_sync, "تحديث الرصيد", new DealerActionTask(this, 11));
        // The top bar is looked up by its "bar" tag inside the sheet; if no view carries that tag,
        // findViewWithTag returns null and addView throws.
        LinearLayout topBar = (LinearLayout) ((LinearLayout) scaffold.sheet).findViewWithTag("bar");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ui.dpToPx(44), ui.dpToPx(44));
        rp.setMarginStart(ui.dpToPx(6));
        topBar.addView(refresh, rp);

        LinearLayout hero = ui.createVerticalLayout();
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
                new int[]{0xFF3A2A12, textSecondaryColor, 0xFFC9A55C});
        heroBg.setCornerRadius(ui.dpToPx(26));
        ui.applyStroke(heroBg);
        // The gradient is layered under ArcWaveDrawable, and setClipToOutline clips both to the
        // rounded background outline.
        hero.setBackground(new LayerDrawable(new Drawable[]{heroBg, new ArcWaveDrawable(ui, false)}));
        hero.setClipToOutline(true);
        hero.setElevation(ui.dpToPx(10));
        hero.setPadding(ui.dpToPx(20), ui.dpToPx(18), ui.dpToPx(20), ui.dpToPx(18));

        LinearLayout heroTop = ui.createHorizontalLayout();
        heroTop.addView(ui.createIcon(R.drawable.ic_dealer, 0xFFFFFFFF, 22));
        TextView heroLabel = ui.createTextView("الرصيد المتاح", 14, 0xE6FFFFFF, true);
        LinearLayout.LayoutParams hlp = ThemeLayoutHelper.createWeightedParams();
        hlp.setMarginStart(ui.dpToPx(8));
        heroTop.addView(heroLabel, hlp);
        heroTop.addView(ui.createChip(0xFFFFFFFF, 0x33FFFFFF, "موزع معتمد"));
        hero.addView(heroTop, ui.createTopMarginParams(0));

        TextView balance = ui.createTextView(ThemeLayoutHelper.formatCurrency(dealerInfo.optString("balance")),
                34, 0xFFFFFFFF, true);
        // The balance is forced left to right so digits and currency keep their order inside the
        // right-to-left layout.
        balance.setTextDirection(View.TEXT_DIRECTION_LTR);
        balance.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        hero.addView(balance, ui.createTopMarginParams(12));

        TextView recharge = ui.createTextView("شحن رصيدي بالدفع الإلكتروني", 13.5f, 0xFF96702B, true);
        recharge.setGravity(Gravity.CENTER);
        recharge.setPadding(ui.dpToPx(16), ui.dpToPx(10), ui.dpToPx(16), ui.dpToPx(10));
        recharge.setBackground(ThemeLayoutHelper.createRippleDrawable(
                ui.createRoundedDrawable(40, 0xFFFFFFFF, 0), 0x3396702B));
        Drawable chevron = getDrawable(R.drawable.ic_payment);
        if (chevron != null) {
            // mutate gives this view its own drawable state, so tinting does not change the shared
            // drawable used elsewhere. getDrawable can return null, which the check above handles
            // by leaving the button without an icon.
            chevron = chevron.mutate();
            chevron.setTint(0xFF96702B);
            chevron.setBounds(0, 0, ui.dpToPx(18), ui.dpToPx(18));
            recharge.setCompoundDrawablesRelative(chevron, null, null, null);
            recharge.setCompoundDrawablePadding(ui.dpToPx(6));
        }
        ui.setClickFeedback(recharge, new DealerActionTask(this, 0));
        LinearLayout.LayoutParams rech = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rech.topMargin = ui.dpToPx(14);
        hero.addView(recharge, rech);
        content.addView(hero, ui.createTopMarginParams(6));

        // An empty area is added now and handed to a background task, so its content can be filled
        // in after the rest of the page is built. The task is skipped when there is no token.
        LinearLayout pendingArea = ui.createVerticalLayout();
        content.addView(pendingArea, ui.createTopMarginParams(8));
        String token = session.getToken();
        if (token != null) {
            executor.execute(new ActionRunnable(this, token, pendingArea, 10));
        }
        // A saved, unconfirmed operation blocks new renewals and activations.
        boolean hasPending = false;
        try {
            // The saved operation is looked up by the current dealer's user id, so another
            // dealer's record does not show up here.
            JSONObject pending = session.getPayment(dealerUserId());
            if (pending != null) {
                hasPending = true;
                ui.addInfoCard(content, R.drawable.ic_warning,
                        highlightColor, warnColor, "عملية تنتظر تأكيد النتيجة",
                        "الكرت " + pending.optString("card") + " — راجع نفس العملية قبل بدء عملية جديدة.");
                ui.addDangerButton(content, "التحقق من نتيجة العملية", R.drawable.ic_sync,
                        new DealerItemTask(this, pending, 0));
            }
        } catch (Exception ignored) {
            // A failed read counts as pending too, so the renewal and add tiles stay hidden rather
            // than allowing a new operation over an unreadable record.
            hasPending = true;
            ui.addInfoCard(content, R.drawable.ic_warning,
                    errorColor, chipColor, null,
                    "تعذر قراءة سجل العملية. تواصل مع الدعم قبل إجراء تجديد جديد.");
        }

        ui.addSectionHeader(content, "الخدمات");
        java.util.ArrayList<View> mainTiles = new java.util.ArrayList<>();
        // The add tile needs no pending operation plus canAddSubscriber, and the search tile needs
        // only no pending operation; history, technicians and visits always show. With a pending
        // record and canAddSubscriber true, the grid has 3 tiles.
        if (!hasPending && dealerInfo.optBoolean("canAddSubscriber")) {
            mainTiles.add(ui.createTile(R.drawable.ic_user, "إضافة مشترك جديد",
                    successColor, successTintColor, new DealerActionTask(this, 1)));
        }
        if (!hasPending) {
            mainTiles.add(ui.createTile(R.drawable.ic_search,
                    dealerInfo.optBoolean("canRenew") ? "بحث وتجديد سريع" : "بحث عن كرت",
                    primaryColor, accentColor, new DealerActionTask(this, 2)));
        }
        mainTiles.add(ui.createTile(R.drawable.ic_history, "آخر العمليات",
                dangerColor, infoColor, new DealerActionTask(this, 3)));
        mainTiles.add(ui.createTile(R.drawable.ic_dealer_technician, "الفنيون",
                highlightColor, warnColor, new DealerActionTask(this, 4)));
        mainTiles.add(ui.createTile(R.drawable.ic_assignment, "طلبات الزيارة",
                primaryColor, accentColor, new DealerActionTask(this, 5)));
        ui.addGridItems(content, mainTiles);

        java.util.ArrayList<View> opsTiles = new java.util.ArrayList<>();
        // Each operation tile depends on an exact permission string; a missing permissions array,
        // or one with no matching entry, leaves opsTiles empty and hides the whole section.
        JSONArray perms = dealerInfo.optJSONArray("permissions");
        if (perms != null) {
            if (arrayContains(perms, "transfer_balance")) {
                opsTiles.add(ui.createTile(R.drawable.ic_dealer, "تحويل رصيد",
                        textSecondaryColor, hintColor, new DealerActionTask(this, 6)));
            }
            if (arrayContains(perms, "replace_cards")) {
                opsTiles.add(ui.createTile(R.drawable.ic_smart_card, "بدل فاقد أو استبدال كرت",
                        highlightColor, warnColor, new DealerActionTask(this, 12)));
            }
            if (arrayContains(perms, "refund_renewal")) {
                opsTiles.add(ui.createTile(R.drawable.ic_schedule, "إرجاع تجديد اليوم",
                        errorColor, chipColor, new DealerActionTask(this, 14)));
            }
            if (arrayContains(perms, "request_credit")) {
                opsTiles.add(ui.createTile(R.drawable.ic_cash, "طلب رصيد",
                        successColor, successTintColor, new DealerActionTask(this, 15)));
            }
        }
        if (!opsTiles.isEmpty()) {
            ui.addSectionHeader(content, "عمليات حسابك");
            ui.addGridItems(content, opsTiles);
        }

        ui.addSectionHeader(content, "الحساب");
        // The biometric row needs API 29 or later and hardware that is present and available;
        // other statuses, such as no enrolled biometrics, still show the row. Its on/off label
        // reads the "dealer" key in the "biometric_lock" preferences, which defaults to off.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            int bioStatus = BiometricLock.getBiometricStatus(this);
            if (bioStatus != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    && bioStatus != android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                boolean on = getSharedPreferences("biometric_lock", MODE_PRIVATE)
                        .getBoolean("dealer", false);
                ui.addRowItem(content, R.drawable.ic_shield, textSecondaryColor, hintColor,
                        "الدخول بالبصمة",
                        on ? "يُطلب التحقق عند فتح قسم الموزعين" : "احمِ حساب الموزع ببصمتك",
                        on ? "مفعّل" : "متوقف", on ? successColor : mutedTextColor,
                        new DealerActionTask(this, 16));
            }
        }
        ui.addRowItem(content, R.drawable.ic_account, errorColor, chipColor,
                "تسجيل خروج الموزع", null, null, 0, new DealerActionTask(this, 17));
        ui.animateChildrenIn(content);
    }

    /**
     * Linear scan comparing value with each entry through optString, which turns non-string
     * entries into their text form. For ["replace_cards"], asking for "replace_cards" returns
     * true, and an empty array returns false.
     */
    public static boolean arrayContains(JSONArray arr, String value) {
        for (int i = 0; i < arr.length(); i++) {
            if (value.equals(arr.optString(i))) return true;
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        DealerResponseHandler successHandler = new DealerResponseHandler(this, 1);
        DealerResponseHandler failureHandler = new DealerResponseHandler(this, 2);
        // Only results for SCAN_REQUEST_CODE are handled here. Everything else goes to the superclass.
        if (requestCode != SCAN_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled or failed scan ends here with no message; only RESULT_OK goes on.
        if (resultCode == Activity.RESULT_OK) {
            // A null intent gives a null result, which falls through to the no-image message
            // below.
            GmsDocumentScanningResult result = data == null ? null
                    : GmsDocumentScanningResult.fromActivityResultIntent(data);
            if (result != null) {
                List<?> pages = result.getPages();
                if (pages != null && !pages.isEmpty()) {
                    // Only the first scanned page is used; any further pages are ignored.
                    Uri imageUri = result.getPages().get(0).getImageUri();
                    try {
                        InputImage image = InputImage.fromFilePath(this, imageUri);
                        // The success listener is bound to the main thread so it can touch views;
                        // both handlers are passed in so the recognized text can lead to either
                        // outcome.
                        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, new RefreshListener(failureHandler, 10, successHandler))
                                .addOnFailureListener(new ScanFailureListener(failureHandler, 0));
                        // Returns right after queuing recognition; the outcome arrives later
                        // through the listeners.
                        return;
                    } catch (Exception ex) {
                        failureHandler.showMessage("تعذر قراءة الصورة. اكتب الرقم باليد.");
                        return;
                    }
                }
            }
            // Reached when data is null, no result can be parsed, or the result has no pages.
            failureHandler.showMessage("ما وصلتش صورة. حاول مرة ثانية.");
        }
    }

    /**
     * Static, so the activity is passed in and all fields are reached through it.
     */
    public static void showSearch(DealerActivity activity) {
        activity.currentScreen = "search";
        activity.showPage("بحث وتجديد", "ابحث برقم كرت المشترك",
                false, new DealerActionTask(activity, 9));
        LinearLayout card = activity.ui.addCard(activity.content, 8);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(activity.ui.createIconBadge(R.drawable.ic_search, primaryColor, accentColor, 68, 32, true));
        TextView heading = activity.ui.createTextView("ابحث عن كرت", 19, textColor, true);
        heading.setGravity(Gravity.CENTER);
        card.addView(heading, activity.ui.createTopMarginParams(12));
        TextView sub = activity.ui.createTextView("أدخل رقم كرت المشترك لعرض بياناته وتجديد اشتراكه.", 13, mutedTextColor, false);
        sub.setGravity(Gravity.CENTER);
        card.addView(sub, activity.ui.createTopMarginParams(2));
        InputField cardInput = activity.ui.addInputField(card, "رقم الكرت", "مثال: 123456",
                InputType.TYPE_CLASS_NUMBER, R.drawable.ic_smart_card, true);
        EditText cardInputNumber = (EditText) cardInput.editText;
        cardInputNumber.setTextSize(20);
        // The camera button appears only when Google Play services reports SUCCESS; otherwise the
        // card number must be typed.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            activity.ui.addSecondaryButton(card, "قراءة الرقم بالكاميرا", R.drawable.ic_visibility, new LookupTask(activity, cardInput, 2));
        }
        activity.ui.addPrimaryButton(card, "عرض بيانات الكرت", R.drawable.ic_search, new LookupTask(activity, cardInput, 0));

        LinearLayout orCard = activity.ui.addCard(activity.content, 12);
        orCard.addView(activity.ui.createTextView("ما يعرفش رقم كرته؟", 16, textColor, true));
        orCard.addView(activity.ui.createTextView("ابحث برقم هاتفه المسجّل، وتطلعلك كروته.", 12.5f, mutedTextColor, false));
        InputField phoneInput = activity.ui.addInputField(orCard, "رقم هاتف المشترك", "09xxxxxxxx",
                InputType.TYPE_CLASS_PHONE, R.drawable.ic_phone, true);
        // Caps the phone entry at 14 characters; setFilters replaces any filters the field already
        // had.
        InputFilter[] phoneFilter = new InputFilter[] { new InputFilter.LengthFilter(14) };
        ((EditText) phoneInput.editText).setFilters(phoneFilter);
        activity.ui.addSecondaryButton(orCard, "بحث برقم الهاتف", R.drawable.ic_phone, new LookupTask(activity, phoneInput, 1));
        activity.ui.animateChildrenIn(activity.content);
        // Focus goes to the card number field, the main way to search.
        cardInputNumber.requestFocus();
    }

    /**
     * Needs dealerInfo for canRenew and packs, as well as the card details passed in.
     */
    public final void showSubscriber(JSONObject cardDetails) {
        currentScreen = "subscriber";
        showPage("بيانات الكرت", "الكرت " + cardDetails.optString("card_no"),
                false, new DealerActionTask(this, 2));

        String status = cardDetails.optString("source_status");
        // Maps the source status to a label and colors. "active" gets success colors, "unknown"
        // gets highlight and warn colors, and every other value, including a missing one that
        // optString returns as "", gets error colors and the fallback label.
        String statusAr = status.equals("active") ? "فعّال"
                : status.equals("expired") ? "منتهي"
                : status.equals("suspended") ? "موقوف"
                : status.equals("unknown") ? "تحتاج مراجعة" : "غير متاح";
        int statusColor = status.equals("active") ? successColor
                : status.equals("unknown") ? highlightColor : errorColor;
        int statusTint = status.equals("active") ? successTintColor
                : status.equals("unknown") ? warnColor : chipColor;

        LinearLayout sub = ui.addCard(content, 6);
        LinearLayout head = ui.createHorizontalLayout();
        String fullName = cardDetails.optString("name");
        // The avatar shows the first character of the name, or a placeholder glyph when the name
        // is empty.
        TextView avatar = ui.createTextView(fullName.isEmpty() ? "؟" : fullName.substring(0, 1), 22, 0xFFFFFFFF, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(ui.createGradientDrawable(18, GradientDrawable.Orientation.TL_BR, 0xFF3F1288, 0xFF7B33D6));
        head.addView(avatar, new LinearLayout.LayoutParams(ui.dpToPx(54), ui.dpToPx(54)));
        LinearLayout headText = ui.createVerticalLayout();
        TextView nameText = ui.createTextView(fullName, 18, textColor, true);
        nameText.setMaxLines(2);
        headText.addView(nameText);
        TextView cardText = ui.createTextView(cardDetails.optString("card_no"), 14, mutedTextColor, true);
        cardText.setTextDirection(View.TEXT_DIRECTION_LTR);
        headText.addView(cardText);
        LinearLayout.LayoutParams headTextParams = ThemeLayoutHelper.createWeightedParams();
        headTextParams.setMarginStart(ui.dpToPx(12));
        head.addView(headText, headTextParams);
        head.addView(ui.createChip(statusColor, statusTint, "حالة المصدر: " + statusAr));
        sub.addView(head, ui.createTopMarginParams(0));

        ui.addDivider(sub, 16);
        LinearLayout row = ui.createHorizontalLayout();
        row.addView(ui.createIconBadge(R.drawable.ic_calendar, primaryColor, accentColor, 38, 19, true));
        TextView expiresLabel = ui.createTextView("تاريخ الانتهاء", 13.5f, mutedTextColor, false);
        LinearLayout.LayoutParams eLblP = ThemeLayoutHelper.createWeightedParams();
        eLblP.setMarginStart(ui.dpToPx(10));
        row.addView(expiresLabel, eLblP);
        TextView expDate = ui.createTextView(ThemeLayoutHelper.formatDate(cardDetails.optString("expires_on")), 16, textColor, true);
        expDate.setTextDirection(View.TEXT_DIRECTION_LTR);
        row.addView(expDate);
        sub.addView(row, ui.createTopMarginParams(14));

        JSONArray packsArr = dealerInfo.optJSONArray("packs");
        // Renewal needs both the canRenew flag and a non-empty packs array; otherwise only the
        // info card is shown.
        boolean canRenew = dealerInfo.optBoolean("canRenew") && packsArr != null && packsArr.length() > 0;
        if (canRenew) {
            LinearLayout packsCard = ui.addCard(content, 14);
            packsCard.addView(ui.createTextView("اختر باقة التجديد", 17, textColor, true));
            ui.addHintText(packsCard, "التكلفة تُخصم من رصيد الموزع بعد التأكيد.");

            // Three parallel arrays filled in packsArr order, so position i in each list describes
            // packsArr entry i.
            String[] names = new String[packsArr.length()];
            String[] amts = new String[packsArr.length()];
            String[] tags = new String[packsArr.length()];
            for (int i = 0; i < packsArr.length(); i++) {
                JSONObject p = packsArr.optJSONObject(i);
                names[i] = p.optString("name");
                tags[i] = "التكلفة عليك";
                amts[i] = ThemeLayoutHelper.formatCurrency(p.optString("dealer_price"));
            }
            SelectionState state = ui.addRadioList(packsCard, names, tags, amts);
            ui.addPrimaryButton(packsCard, "معاينة التكلفة والتاريخ", R.drawable.ic_visibility,
                    new ActionTask(this, cardDetails, packsArr, state, 3));
        } else {
            ui.addInfoCard(content, R.drawable.ic_info, primaryColor, accentColor, null,
                    "التجديد غير متاح ضمن صلاحياتك أو لا توجد باقات متاحة.");
        }

        ui.addRowItem(content, R.drawable.ic_search, primaryColor, accentColor, "بحث آخر", null, null, 0, new DealerActionTask(this, 2));
        ui.addRowItem(content, R.drawable.ic_home, primaryColor, accentColor, "رجوع لحساب الموزع", null, null, 0, new DealerActionTask(this, 9));
        ui.animateChildrenIn(content);
    }

    public static void showQuote(DealerActivity activity, JSONObject quoteResponse) throws JSONException {
        // getJSONObject and getString throw when quote or confirmation is missing; this happens
        // before showPage, so the current screen stays as it was.
        JSONObject q = quoteResponse.getJSONObject("quote");
        String confirmation = quoteResponse.getString("confirmation");
        // Only kind "activation" counts as activation; any other kind is treated as a renewal.
        boolean activation = "activation".equals(q.optString("kind"));
        activity.currentScreen = "quote";
        activity.showPage(activation ? "تأكيد إضافة المشترك" : "تأكيد التجديد",
                q.optString("name") + " · " + q.optString("card"),
                true, new DealerActionTask(activity, 9));

        LinearLayout quoteCard = activity.ui.addCard(activity.content, 6);
        LinearLayout subHead = activity.ui.createHorizontalLayout();
        subHead.addView(activity.ui.createIconBadge(R.drawable.ic_subscriber_channels, primaryColor, accentColor, 46, 23, false));
        LinearLayout subInfo = activity.ui.createVerticalLayout();
        subInfo.addView(activity.ui.createTextView(q.optString("packName"), 17, textColor, true));
        subInfo.addView(activity.ui.createTextView(q.optString("name") + " · " + q.optString("card"), 13, mutedTextColor, false));
        LinearLayout.LayoutParams subInfoParams = ThemeLayoutHelper.createWeightedParams();
        subInfoParams.setMarginStart(activity.ui.dpToPx(12));
        subHead.addView(subInfo, subInfoParams);
        quoteCard.addView(subHead, activity.ui.createTopMarginParams(0));

        // Tower and phone lines appear only for activation; an empty phone shows the
        // not-registered text instead.
        if (activation) {
            activity.ui.addHintText(quoteCard, "البرج: " + q.optString("towerName"));
            activity.ui.addHintText(quoteCard, "الهاتف: " + (q.optString("phone").isEmpty() ? "غير مسجل" : q.optString("phone")));
        }

        LinearLayout costBox = activity.ui.createVerticalLayout();
        costBox.setGravity(Gravity.CENTER_HORIZONTAL);
        costBox.setBackground(activity.ui.createRoundedDrawable(18, hintColor, 0));
        costBox.setPadding(activity.ui.dpToPx(14), activity.ui.dpToPx(14), activity.ui.dpToPx(14), activity.ui.dpToPx(14));
        costBox.addView(activity.ui.createTextView("سيُخصم من رصيدك", 13, textSecondaryColor, true));
        TextView cost = activity.ui.createTextView(ThemeLayoutHelper.formatCurrency(q.optString("cost")), 30, textSecondaryColor, true);
        cost.setTextDirection(View.TEXT_DIRECTION_LTR);
        costBox.addView(cost);
        costBox.addView(activity.ui.createTextView("سعر البيع: " + ThemeLayoutHelper.formatCurrency(q.optString("sale")), 13, mutedTextColor, false));
        quoteCard.addView(costBox, activity.ui.createTopMarginParams(16));

        LinearLayout dateRow = activity.ui.createHorizontalLayout();
        dateRow.setBaselineAligned(false);
        // A renewal shows old expiry, arrow, and new expiry as weighted columns; an activation
        // shows only the new expiry, which then fills the row. The arrow is always created but
        // added only for renewals.
        if (!activation) {
            LinearLayout oldExp = activity.createInfoRow("الانتهاء الحالي", q.optString("oldExpiry"), false);
            LinearLayout.LayoutParams p = ThemeLayoutHelper.createWeightedParams();
            dateRow.addView(oldExp, p);
        }
        ImageView arr = activity.ui.createIcon(R.drawable.ic_arrow_forward, primaryColor, 24);
        LinearLayout.LayoutParams arrParams = new LinearLayout.LayoutParams(activity.ui.dpToPx(24), activity.ui.dpToPx(24));
        arrParams.gravity = Gravity.CENTER_VERTICAL;
        arrParams.setMarginStart(activity.ui.dpToPx(8));
        arrParams.setMarginEnd(activity.ui.dpToPx(8));
        if (!activation) dateRow.addView(arr, arrParams);
        LinearLayout newExp = activity.createInfoRow("الانتهاء الجديد", q.optString("newExpiry"), true);
        LinearLayout.LayoutParams nP = ThemeLayoutHelper.createWeightedParams();
        dateRow.addView(newExp, nP);
        quoteCard.addView(dateRow, activity.ui.createTopMarginParams(14));

        activity.ui.addInfoCard(activity.content, R.drawable.ic_schedule, highlightColor, warnColor, null,
                "المعاينة صالحة 5 دقائق. تأكيدك ينفذ العملية ويخصم الرصيد.");
        // The confirmation string from the quote response goes to DealTask with the quote object
        // and the activation flag.
        activity.ui.addDangerButton(activity.content, activation ? "تأكيد الخصم والتفعيل" : "تأكيد الخصم والتجديد", R.drawable.ic_check_circle,
                new DealTask(activity, activation, q, confirmation, 0));
        activity.ui.addSecondaryButton(activity.content, "إلغاء والعودة", 0, new DealerActionTask(activity, 9));
        activity.ui.animateChildrenIn(activity.content);
    }

    /**
     * isNew switches the background, label and date to success colors. Setting the date's width to
     * WRAP_CONTENT after it is added lets the item's CENTER_HORIZONTAL gravity center it.
     */
    public final LinearLayout createInfoRow(String label, String dateStr, boolean isNew) {
        LinearLayout item = ui.createVerticalLayout();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(ui.dpToPx(10), ui.dpToPx(12), ui.dpToPx(10), ui.dpToPx(12));
        item.setBackground(ui.createRoundedDrawable(16, isNew ? successTintColor : pageBackgroundColor, 0));
        item.addView(ui.createTextView(label, 12, isNew ? successColor : mutedTextColor, true));
        TextView dateTextView = ui.createTextView(ThemeLayoutHelper.formatDate(dateStr), 15.5f, isNew ? successColor : textColor, true);
        dateTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
        item.addView(dateTextView, ui.createTopMarginParams(4));
        ((LinearLayout.LayoutParams) dateTextView.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return item;
    }

    /**
     * techs must be non-null. Entries that are not objects are skipped. A missing "active" counts
     * as active, and inactive technicians get muted colors plus a status label.
     */
    public final void showTechnicians(JSONArray techs) {
        currentScreen = "technicians";
        showPage("الفنيون", "فنيو التركيب والصيانة الذين يعملون معك",
                false, new DealerActionTask(this, 9));
        ui.addInfoCard(content, R.drawable.ic_info, primaryColor, accentColor, null,
                "يظهر الفنيون المفعّلون لمشتركي مجموعتك في التطبيق، وللجميع في صفحة الاستعلام card.portal.example، مع زر اتصال. الفني يُسج\u064e\u0651ل مرة واحدة فقط برقم هاتفه.");
        ui.addDangerButton(content, "إضافة فني", R.drawable.ic_user, new DealerActionTask(this, 13));
        if (techs.length() == 0) {
            ui.addEmptyState(content, R.drawable.ic_dealer_technician,
                    "لم تُضف أي فني بعد",
                    "أضف الفنيين الذين يعملون معك ليصل إليهم المشتركون بسهولة.");
        } else {
            ui.addSectionHeader(content, "فنيوك (" + techs.length() + ")");
        }
        for (int i = 0; i < techs.length(); i++) {
            JSONObject t = techs.optJSONObject(i);
            if (t == null) continue;
            boolean on = t.optBoolean("active", true);
            ui.addRowItem(content, R.drawable.ic_dealer_technician,
                    on ? highlightColor : mutedTextColor,
                    on ? warnColor : dividerColor,
                    t.optString("name"), t.optString("phone") + " • " + t.optString("address"),
                    on ? null : "موقوف", mutedTextColor,
                    new DealerItemTask(this, t, 4));
        }
        ui.animateChildrenIn(content);
    }

    public final void showTechForm(JSONObject tech) {
        currentScreen = "tech-form";
        // A null tech means add mode; a non-null one fills the three fields and adds the pause and
        // delete actions.
        boolean isEdit = tech != null;
        showPage(isEdit ? "بيانات الفني" : "إضافة فني",
                isEdit ? tech.optString("name") : "الاسم والهاتف والعنوان",
                true, new DealerActionTask(this, 4));
        LinearLayout sec = ui.addCard(content, 6);
        InputField name = ui.addInputField(sec, "اسم الفني", "الاسم الكامل",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, R.drawable.ic_user, false);
        InputField phone = ui.addInputField(sec, "رقم الهاتف", "09xxxxxxxx",
                InputType.TYPE_CLASS_PHONE, R.drawable.ic_phone, true);
        InputField addr = ui.addInputField(sec, "العنوان", "المدينة، الحي، أقرب معلم",
                InputType.TYPE_CLASS_TEXT, R.drawable.ic_merchant, false);
        if (isEdit) {
            ((EditText) name.editText).setText(tech.optString("name"));
            ((EditText) phone.editText).setText(tech.optString("phone"));
            ((EditText) addr.editText).setText(tech.optString("address"));
        }
        // New technicians start active; an edit keeps the stored flag, which defaults to true when
        // missing.
        boolean active = !isEdit || tech.optBoolean("active", true);
        // The save and pause actions share the same fields and active flag and differ only in
        // their final code argument.
        DispatchRunnable action = new DispatchRunnable(this, tech, name, phone, addr, active, 0);
        ui.addDangerButton(sec, isEdit ? "حفظ التعديلات" : "إضافة الفني", R.drawable.ic_check_circle, action);
        if (isEdit) {
            ui.addSectionHeader(content, "إجراءات");
            DispatchRunnable pauseAction = new DispatchRunnable(this, tech, name, phone, addr, active, 1);
            ui.addRowItem(content, active ? R.drawable.ic_shield : R.drawable.ic_check_circle,
                    active ? highlightColor : successColor,
                    active ? warnColor : successTintColor,
                    active ? "إيقاف الفني مؤقتًا" : "إعادة تفعيل الفني",
                    active ? "يختفي من قائمة المشتركين دون حذفه" : "يظهر للمشتركين من جديد",
                    null, 0, pauseAction);
            ui.addRowItem(content, R.drawable.v2_close, errorColor, chipColor,
                    "حذف الفني", null, null, 0, new DealerItemTask(this, tech, 6));
        }
        ui.animateChildrenIn(content);
    }

    public final void saveTechnician(JSONObject tech, InputField name, InputField phone, InputField addr, boolean active) {
        // Checks run in order name, phone, address, and stop at the first failure so only one
        // field shows an error.
        if (name.text().trim().length() < 2) {
            ui.showFieldError(name, "اكتب اسم الفني");
            return;
        }
        // Counts only ASCII and Arabic-Indic digits. "091 234 5678" keeps 10 digits and passes;
        // "+218" keeps 3 and fails. The value sent is only trimmed, not stripped or normalized.
        if (phone.text().replaceAll("[^0-9٠-٩]", "").length() < 9) {
            ui.showFieldError(phone, "اكتب رقم هاتف صحيح، مثال: 0912345678");
            return;
        }
        if (addr.text().trim().length() < 2) {
            ui.showFieldError(addr, "اكتب عنوان الفني");
            return;
        }
        try {
            JSONObject p = new JSONObject().put("name", name.text().trim()).put("phone", phone.text().trim())
                    .put("address", addr.text().trim()).put("active", active);
            // An edit sends the existing id; getInt throws if the record lacks one, which the
            // catch turns into a message.
            if (tech != null) {
                p.put("id", tech.getInt("id"));
            }
            request("tech-save", p, new DealerResponseHandler(this, 17));
        } catch (Exception e) {
            showMessage("تعذر حفظ بيانات الفني.");
        }
    }

    public final void showVisits(JSONArray visits, JSONArray techs) {
        currentScreen = "visits";
        showPage("طلبات الزيارة", "عيّن فنيًا وتابع حالة كل طلب",
                false, new DealerActionTask(this, 9));
        // The empty state shows when there are no visits at all; entries that are not objects are
        // skipped inside the loop.
        if (visits.length() == 0) {
            ui.addEmptyState(content, R.drawable.ic_assignment,
                    "لا توجد طلبات زيارة",
                    "يطلب المشتركون الزيارة من تطبيق الواحة، وتظهر هنا.");
        }
        for (int i = 0; i < visits.length(); i++) {
            JSONObject v = visits.optJSONObject(i);
            if (v == null) continue;
            LinearLayout v2 = ui.addCard(content, 12);
            LinearLayout top = ui.createHorizontalLayout();
            TextView title = ui.createTextView(v.optString("kindLabel") + " — "
                    + v.optString("subscriberName"), 15.5f, textColor, true);
            LinearLayout.LayoutParams tp = ThemeLayoutHelper.createWeightedParams();
            top.addView(title, tp);
            String st = v.optString("status");
            // Status "new", "done" and "cancelled" get their own colors; any other status uses the
            // primary color pair.
            int c = "new".equals(st) ? highlightColor : "done".equals(st) ? successColor
                    : "cancelled".equals(st) ? mutedTextColor : primaryColor;
            int bg = "new".equals(st) ? warnColor : "done".equals(st) ? successTintColor
                    : "cancelled".equals(st) ? dividerColor : accentColor;
            top.addView(ui.createChip(c, bg, v.optString("statusLabel")));
            v2.addView(top, ui.createTopMarginParams(0));
            v2.addView(ui.createTextView("كرت " + v.optString("cardNo") + " • "
                    + v.optString("address") + " • " + v.optString("preferredTime"),
                    13, mutedTextColor, false), ui.createTopMarginParams(4));
            if (!v.optString("message").isEmpty()) {
                v2.addView(ui.createTextView(v.optString("message"), 13.5f, textColor, false),
                        ui.createTopMarginParams(4));
            }
            JSONObject tech = v.optJSONObject("technician");
            // The technician line has three cases: the assigned technician's name, claimed but not
            // yet assigned, or unclaimed and open to the group's dealers.
            v2.addView(ui.createTextView(tech != null ? "الفني: " + tech.optString("name")
                            : v.optBoolean("claimed") ? "لم يُعي\u064e\u0651ن فني بعد" : "غير مستلم — متاح لموزعي المجموعة",
                    13.5f, tech != null ? textColor : highlightColor, true),
                    ui.createTopMarginParams(6));
            v2.addView(ui.createTextView(v.optString("createdAt"), 12, outlineColor, false),
                    ui.createTopMarginParams(2));
            // The manage button appears only when the visit's "open" flag is true; it receives the
            // visit and the full technician list.
            if (v.optBoolean("open")) {
                ui.addSecondaryButton(v2, "إدارة الطلب", R.drawable.ic_dealer_technician,
                        new ActionRunnable(this, v, techs, 13));
            }
        }
        ui.animateChildrenIn(content);
    }

    // Arabic-Indic digits (U+0660..U+0669) become ASCII digits; other characters stay.
    public static String normalizeDigits(String n) {
        StringBuilder a = new StringBuilder();
        for (char c : n.toCharArray()) {
            // Offsets from Arabic-Indic zero: '٣' minus '٠' is 3, plus '0' gives '3', so "٠٩١"
            // becomes "091".
            a.append(c >= '٠' && c <= '٩' ? (char) (c - '٠' + '0') : c);
        }
        return a.toString();
    }

    public static String newRequestId() {
        // UUID text is 36 characters with 4 hyphens, so this returns 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Returns the code zero-padded to six digits, or "" when it is not 1..6 digits or is zero.
    public static String normalizeCode(String code) {
        // code must be non-null. " ٤٢ " trims and normalizes to "42", which returns "000042".
        // "0000" parses to zero and "1234567" has seven digits, so both return "".
        String digits = normalizeDigits(code.trim());
        return digits.matches("[0-9]{1,6}") && Integer.parseInt(digits) != 0
                ? String.format(Locale.US, "%06d", Integer.parseInt(digits)) : "";
    }

    /**
     * A call made while busy is dropped without any message. The token is read here on the main
     * thread at call time. The user id is 0 until dealerInfo is loaded, because dealerUserId would
     * fail on a null dealerInfo.
     */
    public final void request(String route, JSONObject payload, RequestSender listener) {
        if (busy) return;
        // busy is raised before anything is queued, so a second tap before the worker starts is
        // already dropped.
        busy = true;
        progress.setVisibility(View.VISIBLE);
        String token = session.getToken();
        long userId = dealerInfo == null ? 0 : dealerUserId();
        // Route, payload, token, handler and user id are all captured now and handed to the task,
        // so later changes to these fields do not affect this request.
        executor.execute(new BackgroundRequestTask(this, route, payload, token, listener, userId));
    }

    public final void showPage(String title, String subtitle, boolean secure, Runnable onBack) {
        // Screens that show credentials or payments block screenshots.
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Each call builds a fresh sheet, and the back arrow runs onBack.
        PageSheet page = ui.createSheet(title, subtitle, R.drawable.ic_arrow_back, onBack, true);
        scaffold = page;
        content = (LinearLayout) page.content;
        progress = (ProgressBar) page.progressBar;
        // A page built mid-request, such as the home refresh, keeps showing the spinner because
        // visibility follows busy.
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Replaces the whole previous view tree.
        setContentView((LinearLayout) scaffold.root);
    }

    public final void showMessage(String message) {
        // Messages are dropped once the activity is finishing.
        if (!isFinishing()) {
            ui.showToast(message);
        }
    }

    public final void verifySavedOperation(JSONObject saved) {
        // The record must belong to the loaded dealer; a null dealerInfo or another user id both
        // end with the other-account message. With saved userId 12, dealer 12 and action
        // "activate", this sends request("activate", payload).
        if (dealerInfo != null && saved.optLong("userId") == dealerUserId()) {
            try {
                long userId = dealerUserId();
                // A missing action defaults to "renew", and only "renew" and "activate" may be
                // resent.
                String action = saved.optString("action", "renew");
                if (!action.equals("renew") && !action.equals("activate")) {
                    showMessage("نوع العملية المحفوظة غير صالح.");
                    return;
                }
                // getJSONObject throws when payload is missing; the catch shows the support
                // message instead.
                request(action, saved.getJSONObject("payload"), new SavedActionCallback(this, userId, saved, action));
                return;
            } catch (Exception e) {
                showMessage("تعذر قراءة العملية المحفوظة؛ تواصل مع الدعم.");
                return;
            }
        }
        showMessage("العملية تخص حسابًا آخر.");
    }

    public final void attemptLogin(String username, String password, boolean storeCredentials, InputField field) {
        // The credentials and storeCredentials flag go to LoginCallback along with the field.
        try {
            request("login", new JSONObject().put("username", username).put("password", password),
                    new LoginCallback(this, field, username, password, storeCredentials));
        } catch (Exception e) {
            showMessage("راجع بيانات الدخول.");
        }
    }

    /**
     * Stacks a centered value above its smaller label; the value is forced left to right for
     * numbers.
     */
    public final LinearLayout createStatItem(String label, String value) {
        LinearLayout item = ui.createVerticalLayout();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView valueText = ui.createTextView(value, 16, textColor, true);
        valueText.setTextDirection(View.TEXT_DIRECTION_LTR);
        valueText.setGravity(Gravity.CENTER);
        item.addView(valueText);
        TextView labelText = ui.createTextView(label, 11.5f, mutedTextColor, false);
        labelText.setGravity(Gravity.CENTER);
        item.addView(labelText);
        return item;
    }

    public final long dealerUserId() {
        // Throws if dealerInfo is null; a missing userId gives 0.
        return dealerInfo.optLong("userId");
    }

    public final void applyScannedNumber(String number) {
        InputField field = cardField;
        if (field == null) {
            return;
        }
        ((EditText) field.editText).setText(number);
        ((EditText) cardField.editText).setSelection(number.length());
        showMessage("قرينا الرقم " + number + ". تأكد منه قبل المتابعة.");
    }

}
