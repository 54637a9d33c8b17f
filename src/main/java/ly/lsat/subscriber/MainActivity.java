/*
 * Runs the subscriber side of the app in one Activity whose screens are rebuilt whole on each
 * change. onCreate installs a crash handler, then either shows a stored crash report or passes a
 * task holding the saved bundle to a loading controller. start(Bundle) builds the session store
 * and theme helper and picks the welcome screen, a biometric lock or bootstrap. Every server call
 * goes through requestAction, which sets busy, shows the current progress bar and queues a
 * RequestTask with the current generation. Public fields carry the shared state: accountData,
 * section and screenName, plus the content and progressBar views that each new screen replaces.
 * Wallet operations are stored before sending, so an unfinished one is resumed.
 */
package ly.lsat.subscriber;

import selection.SelectionState;

import page.PageSheet;

import app.form.ActionRunnable;
import app.form.DeferredAction;
import app.form.InputField;
import app.form.RefreshListener;

import app.runtime.ActionTask;

import widget.AnimationUpdater;
import action.DialogRunnable;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import update.LinkOpener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import text.TextFormatter;

import app.auth.LoginCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ActionClickListener;
import app.ui.ActionConsumer;
import app.ui.ApiClient;
import app.ui.ArcWaveDrawable;
import app.ui.Banners;
import app.ui.BiometricLock;
import app.ui.CrashReportingHandler;
import app.ui.EncryptedSessionStore;
import app.ui.FormSubmitTask;
import app.ui.IdRunnable;
import app.ui.MainActionRunnable;
import app.ui.MainActions;
import app.ui.MainActivityResponseHandler;
import app.ui.MainTask;
import app.ui.PromoCardsConsumer;
import app.ui.ProgressRingView;
import app.ui.ReceiptCallback;
import app.ui.ReceiptRunnable;
import app.ui.RequestTask;
import app.ui.ResponseCallback;
import app.ui.ThemeLayoutHelper;

/**
 * All state is kept in public fields, and helper objects built here, such as MainActions,
 * RequestTask and the callbacks, receive the activity itself. Each show method builds a new view
 * tree and calls setContentView, so any view reference from an earlier screen is stale after the
 * next render.
 */
public final class MainActivity extends Activity {
    /**
     * Bottom navigation keys, in tab order. Index i of SECTION_KEYS, SECTION_TITLES and
     * SECTION_ICONS describes the same tab. showPage loops over indexes 0 to 3, so each array
     * needs at least four entries, and any reordering must be applied to all three. Each key is
     * passed to its tab's click action and compared with section to mark the selected tab.
     */
    public static final String[] SECTION_KEYS = {
        "home",
        "live",
        "support",
        "notifications"
    };
    /**
     * Tab labels. Each one is also set as its tab's content description, because the tab icon is
     * hidden from accessibility services.
     */
    public static final String[] SECTION_TITLES = {
        "الرئيسية",
        "البث المباشر",
        "الأعطال",
        "الإشعارات"
    };
    /**
     * Tab icons, tinted white on the selected tab and muted on the others.
     */
    public static final int[] SECTION_ICONS = {
        R.drawable.ic_home,
        R.drawable.ic_subscriber_channels,
        R.drawable.ic_dealer_technician,
        R.drawable.ic_notifications
    };

    /**
     * One worker thread, so RequestTasks run one after another in submission order. onDestroy
     * calls shutdownNow, which interrupts the running task and discards queued ones; after that,
     * execute throws RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in start, so it is null until then; onStart checks for that before reading the
     * token. It holds the current token and the pending wallet record for each subscriber.
     */
    public EncryptedSessionStore session;
    /**
     * Theme and layout factory bound to this activity. Every screen builder below relies on start
     * having set it.
     */
    public ThemeLayoutHelper ui;
    /**
     * Page built by the most recent createSheet call. showPage reads its footer and root, and the
     * home page wraps it for pull-to-refresh.
     */
    public PageSheet screen;
    /**
     * Body of the current page. It is set by showLogin and showPage, not by showWelcome or
     * showSplash. renderSection and renderHistory add their views here.
     */
    public LinearLayout content;
    /**
     * Must be non-null before requestAction runs, because requestAction makes it visible.
     * showSplash creates one, and showWelcome, showLogin and showPage take the sheet's bar, so
     * every screen replaces it.
     */
    public ProgressBar progressBar;
    /**
     * Biometric lock dialog. start and onStart show a new one only when this is null or no longer
     * showing, which keeps two locks from stacking.
     */
    public Dialog dialog;
    /**
     * Created lazily in onCreate and reused if already set. onDestroy cancels it, stops its
     * executor and closes its dialog.
     */
    public LinkOpener loadingController;
    /**
     * Gate that allows one request at a time. requestAction sets it and refuses new work while it
     * is true; submitWalletAction, openCard, resumeSession and onBackPressed also return early on
     * it. This class only sets it, in requestAction. New screens read it to decide whether their
     * progress bar starts visible.
     */
    public boolean busy = false;
    /**
     * Makes the automatic fingerprint prompt on the login screen fire at most once per activity
     * instance; the button stays available afterwards.
     */
    public boolean biometricPrompted = false;
    public JSONArray pendingQueue = new JSONArray();
    /**
     * Request generation. requestAction copies the current value into each RequestTask. openCard
     * and onDestroy increment it, so any request submitted before a card switch or before
     * destruction carries an older number than the field.
     */
    public int generation = 0;
    /**
     * Non-zero while the login screen is being used to add another card. It makes showLogin show
     * the add-card titles, and it lets resumeSession reopen the saved card with this id when the
     * user backs out.
     */
    public long pendingCardId = 0L;
    /**
     * Page key read by renderSection; a value matched by no case draws the home page. It is set to
     * home on login, on a card switch and by back navigation. The wallet page highlights the home
     * tab.
     */
    public String section = "home";
    /**
     * Kind of screen on display: welcome, loading, login or main. onStart and onBackPressed branch
     * on it.
     */
    public String screenName = "welcome";
    /**
     * Data of the open card, read for profile, balance, capabilities, packs and history. showLogin
     * and openCard clear it, and renderSection draws nothing while it is null.
     */
    public JSONObject accountData;
    /**
     * Holder for the promotional cards on the home page. It is recreated on each home render and
     * handed to PromoCardsConsumer.
     */
    public LinearLayout feedContainer;
    /**
     * Last report signature and the request key issued for it. Both survive recreation through the
     * instance state bundle, so an identical report sent again reuses the same key.
     */
    public String pendingSignature = "";
    public String pendingKey = "";
    public JSONObject lastPayload;

    /**
     * Reads profile.subscriberId from accountData. It needs accountData to hold a profile object:
     * a null accountData or a missing profile throws NullPointerException. A missing or
     * non-numeric id yields 0 from optLong.
     */
    public final long subscriberId() {
        return accountData.optJSONObject("profile")
                .optLong("subscriberId");
    }

    /**
     * Order matters here. The crash handler is installed before anything else can fail, and a
     * pending crash report takes the place of the normal start for this launch.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context applicationContext = getApplicationContext();
        // The default handler is process-wide and outlives this activity. The instanceof check
        // keeps a recreated activity from wrapping it a second time, and the previous handler is
        // passed along for chaining.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previousHandler instanceof CrashReportingHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new CrashReportingHandler(applicationContext, previousHandler));
        }
        // Report file in internal storage, read here on the next launch.
        File crashFile = new File(getFilesDir(), "last_crash.txt");
        String crashReport = null;
        if (crashFile.isFile()) {
            try {
                // The file is deleted whether reading succeeds or throws. A report is therefore
                // offered at most once, and an unreadable file cannot block every launch.
                String text = new String(Files.readAllBytes(crashFile.toPath()), StandardCharsets.UTF_8);
                crashFile.delete();
                crashReport = text;
            } catch (Exception ignored) {
                crashFile.delete();
            }
        }
        // When a report exists, the crash screen gets a MainTask with mode 0, and in this onCreate
        // the loading controller is neither created nor started.
        if (crashReport != null) {
            CrashLog.showFallbackCrash(this, crashReport, new MainTask(this, bundle, 0));
            return;
        }
        // Reusing an existing controller lets onDestroy reach the same instance to cancel it.
        if (loadingController == null) {
            loadingController = new LinkOpener(this);
        }
        loadingController.start(new MainTask(this, bundle, 1));
    }

    /**
     * Sets up what the screens need and chooses the first screen. session and ui are created
     * before any show method or requestAction runs, because all of them read these fields.
     */
    public final void start(Bundle bundle) {
        // FLAG_SECURE keeps window content out of screenshots and the recent-apps preview.
        // showSplash and showWelcome call setFullscreen(false), which clears it again, so here it
        // only covers the time until the first screen is drawn.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        session = new EncryptedSessionStore(this, "private_session", "lebda.subscriber.session.v1");
        ui = new ThemeLayoutHelper(this);
        ui.busyCheck = new MainActivityResponseHandler(this, 7);
        ui.applySystemBars(false);
        // Repeating this on every start does not add duplicates: Android keeps one channel per id
        // and only updates the name of an existing one.
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(
                        "lebda_updates",
                        "تنبيهات سنا",
                        NotificationManager.IMPORTANCE_DEFAULT));
        // Restores the report signature and key saved in onSaveInstanceState, so a report sent
        // again after recreation keeps its request key.
        if (bundle != null) {
            pendingSignature = bundle.getString("pendingSignature", "");
            pendingKey = bundle.getString("pendingKey", "");
        }
        String kind = getIntent().getStringExtra("kind");
        // These notification kinds open the dealer screen. The extras are removed first, so a
        // later start with the same intent does not redirect again. The dealer activity opens only
        // when the dealer session store has a token, and openTopUp is true only for low_balance.
        // Subscriber startup continues afterwards in every case.
        if ("low_balance".equals(kind)
                || "wallet_topup".equals(kind)
                || "daily_summary".equals(kind)) {
            getIntent().removeExtra("kind");
            getIntent().removeExtra("notificationId");
            if (new EncryptedSessionStore(this, "dealer_session", "lebda.dealer.session.v1")
                    .getToken() != null) {
                startActivity(new Intent(this, DealerActivity.class)
                        .putExtra("openTopUp", "low_balance".equals(kind)));
            }
        }
        // Without a current token, the first saved account is moved into the session. If none is
        // saved, the welcome screen follows.
        if (session.getToken() == null) {
            restoreStoredSession();
        }
        if (session.getToken() == null) {
            showWelcome();
            return;
        }
        // The splash comes first, which also sets progressBar for the request that follows. When a
        // lock is required, bootstrap is not called here, and the dialog gets a mode-11 action,
        // the same mode the splash retry button uses.
        showSplash();
        if (BiometricLock.shouldRequireUnlock(this, "subscriber")) {
            MainActions unlock = new MainActions(this, 11);
            if (dialog == null || !dialog.isShowing()) {
                dialog = BiometricLock.showBiometricLockDialog(this, ui, unlock);
            }
            return;
        }
        bootstrap();
    }

    /**
     * Takes the first entry of the saved-accounts list, removes it through ApiClient and stores
     * its token as the session token, returning true on success. Lookup and removal run under the
     * ApiClient class lock, the same lock saveCard uses, so the two cannot interleave. An empty
     * list, or a null result from removeAccount, returns false.
     */
    public final boolean restoreStoredSession() {
        JSONObject account;
        synchronized (ApiClient.class) {
            JSONArray saved = ApiClient.loadAccounts(this);
            account = saved.length() == 0
                    ? null
                    : ApiClient.removeAccount(
                            this,
                            saved.optJSONObject(0).optLong("id"));
        }
        if (account == null) {
            return false;
        }
        try {
            session.saveToken(account.optString("token"));
            return true;
        } catch (Exception ignored) {
            // If storing the token throws, the method calls itself and tries again with whatever
            // list loadAccounts now returns. It ends once that list is empty or removeAccount
            // returns null.
            return restoreStoredSession();
        }
    }

    /**
     * Asks the server for the account under the current token, with no payload. The mode-0 handler
     * receives the response.
     */
    public final void bootstrap() {
        requestAction("bootstrap", null, new MainActivityResponseHandler(this, 0));
    }

    /**
     * Single entry point for server calls. A call made while busy is dropped without invoking its
     * callback, so callers get no signal for it. The token is read here on the main thread and the
     * generation is captured at submit time, so the task keeps the values it started with even if
     * openCard changes them later.
     */
    public final void requestAction(
            String action,
            JSONObject payload,
            ResponseCallback callback) {
        if (busy) {
            return;
        }
        busy = true;
        // Throws if no screen has set progressBar yet. Each show method sets it before its screen
        // can start a request.
        progressBar.setVisibility(View.VISIBLE);
        int run = generation;
        String token = session.getToken();
        executor.execute(new RequestTask(
                this,
                action,
                payload,
                token,
                run,
                callback));
    }

    /**
     * Sends a recorded wallet operation, given as an object with action, payload and subscriberId.
     * The id check stops a record saved for one card from being sent while another card is open. A
     * missing key makes getLong, getString or getJSONObject throw JSONException, which ends in the
     * error dialog without anything being sent.
     */
    public final void handleAction(JSONObject action) {
        try {
            long scopeId = subscriberId();
            if (action.getLong("subscriberId") != scopeId) {
                showError("هذه العملية تخص حسابًا آخر.");
                return;
            }
            JSONObject profile = accountData.optJSONObject("profile");
            // ReceiptCallback gets the profile's expiresOn and the balance as they stand before
            // the request, taken from accountData at this moment.
            requestAction(
                    action.getString("action"),
                    action.getJSONObject("payload"),
                    new ReceiptCallback(
                            this,
                            scopeId,
                            action,
                            profile == null ? "" : profile.optString("expiresOn"),
                            accountData.optString("balance")));
        } catch (Exception ignored) {
            showError("تعذر متابعة العملية. لم نبدأ عملية جديدة.");
        }
    }

    /**
     * Starts or resumes a wallet operation for the open card. The record, including a fresh
     * request key, is written to the session store before it is sent. If the app stops
     * mid-request, this method finds the same record with the same key next time. The caller's
     * payload object is changed in place when requestKey is added.
     */
    public final void submitWalletAction(String action, JSONObject payload) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Checked before the store is read, so a tap while a request runs neither resumes a record
        // nor creates one.
        if (busy) {
            return;
        }
        long scopeId = subscriberId();
        // A recorded operation is resumed instead of starting a new one.
        JSONObject pending = session.getPayment(scopeId);
        if (pending != null) {
            handleAction(pending);
            return;
        }
        // A random UUID with its dashes removed, 32 hex characters, identifying this operation.
        payload.put("requestKey", UUID.randomUUID().toString().replace("-", ""));
        JSONObject record = new JSONObject()
                .put("action", action)
                .put("payload", payload)
                .put("subscriberId", scopeId);
        // Saving comes before sending. If saving throws, the exception propagates and nothing is
        // sent.
        session.savePayment(scopeId, record);
        handleAction(record);
    }

    /**
     * Sends a report with a request key that stays the same for identical content. For example,
     * two taps with the same type and message give equal signatures, so the second send reuses
     * pendingKey; changing the message creates a new key. The signature is taken before requestKey
     * is added to the report.
     */
    public final void submitFaultReport(JSONObject report) throws JSONException {
        String signature = "fault-report" + report.toString();
        if (!signature.equals(pendingSignature)) {
            pendingSignature = signature;
            pendingKey = UUID.randomUUID().toString().replace("-", "");
        }
        // The key is added to the caller's object, and the mode-5 handler gets the response. While
        // busy, requestAction drops the call, but the signature and key above have already been
        // updated.
        report.put("requestKey", pendingKey);
        requestAction("fault-report", report, new MainActivityResponseHandler(this, 5));
    }

    /**
     * Loading screen shown while the account is fetched. It creates its own progressBar so
     * requestAction has one to show. It sets screenName to loading, which onBackPressed handles
     * with the default back behaviour.
     */
    public final void showSplash() {
        // Clears FLAG_SECURE for this screen.
        setFullscreen(false);
        screenName = "loading";
        LinearLayout root = ui.createVerticalLayout();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setGravity(Gravity.CENTER);
        GradientDrawable backdrop = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-14415283, -12643704, ThemeLayoutHelper.primaryColor});
        // LayerDrawable draws its layers in array order, so the wave drawable is painted over the
        // gradient.
        root.setBackground(new LayerDrawable(new Drawable[]{
            backdrop,
            new ArcWaveDrawable(ui, true)
        }));
        root.setPadding(ui.dpToPx(32), 0, ui.dpToPx(32), 0);

        View logo = ui.createLogo(30, 104, 6);
        logo.setElevation(ui.dpToPx(12));
        root.addView(logo);

        TextView welcome = ui.createTextView(
                "مرحبًا بعودتك",
                24,
                -1,
                true);
        welcome.setGravity(Gravity.CENTER);
        root.addView(welcome, ui.createTopMarginParams(22));

        TextView status = ui.createTextView(
                "جارٍ تحميل اشتراكك…",
                14,
                -855638017,
                false);
        status.setGravity(Gravity.CENTER);
        root.addView(status, ui.createTopMarginParams(4));

        // Horizontal indeterminate bar that is part of the splash layout. requestAction makes it
        // visible when bootstrap is sent.
        progressBar = new ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(-3562148));
        LinearLayout.LayoutParams progress = new LinearLayout.LayoutParams(
                ui.dpToPx(160),
                ui.dpToPx(4));
        progress.topMargin = ui.dpToPx(22);
        progress.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(progressBar, progress);

        TextView retry = ui.createTextView(
                "إعادة المحاولة",
                14,
                -1,
                true);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(
                ui.dpToPx(22),
                ui.dpToPx(10),
                ui.dpToPx(22),
                ui.dpToPx(10));
        retry.setBackground(ThemeLayoutHelper.createRippleDrawable(
                ui.createRoundedDrawable(40, 654311423, 0),
                1157627903));
        // The retry button uses a mode-11 action, the same mode start gives the biometric lock
        // dialog.
        ui.setClickFeedback(retry, new MainActions(this, 11));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = ui.dpToPx(26);
        retryParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(retry, retryParams);

        // The tree is attached before the logo fade starts, so the animation runs on a view that
        // is on screen.
        setContentView(root);
        ui.fadeIn(logo, 0L);
    }

    /**
     * Entry screen for users without a session: login choices for subscriber and dealer, plus
     * directory links that need no account. Only progressBar is taken from the sheet. The content
     * field keeps whatever it held before, and the body is filled through a local reference.
     */
    public final void showWelcome() {
        setFullscreen(false);
        screenName = "welcome";
        // The sheet gets no navigation icon and no back action.
        PageSheet view = ui.createSheet(
                "سنا",
                "البث الرقمي • خدماتك في مكان واحد",
                0,
                null,
                true);
        screen = view;
        progressBar = (ProgressBar) view.progressBar;
        LinearLayout body = (LinearLayout) view.content;
        body.setPadding(
                ui.dpToPx(20),
                ui.dpToPx(18),
                ui.dpToPx(20),
                ui.dpToPx(28));

        LinearLayout hero = ui.createVerticalLayout();
        hero.setPadding(
                ui.dpToPx(22),
                ui.dpToPx(22),
                ui.dpToPx(22),
                ui.dpToPx(24));
        hero.setBackground(ui.createGradientDrawable(
                24,
                GradientDrawable.Orientation.TR_BL,
                -14415283,
                -12643704));
        hero.addView(ui.createTextView(
                "مرحبًا بك في سنا",
                23,
                -1,
                true), ui.createTopMarginParams(0));
        hero.addView(ui.createTextView(
                "تابع اشتراكك وجدّده، واعثر على خدمات سنا بسهولة.",
                14,
                -419430401,
                false), ui.createTopMarginParams(8));
        body.addView(hero, ui.createTopMarginParams(0));

        ui.addSectionHeader(body, "حسابك");
        body.addView(buildMenuCard(
                R.drawable.ic_user,
                "دخول المشترك",
                "الاشتراك، التجديد والمحفظة",
                new int[]{-12643704, -8703018},
                new MainActions(this, 12)),
            ui.createTopMarginParams(10));
        body.addView(buildMenuCard(
                R.drawable.ic_dealer,
                "دخول الموزع",
                "الرصيد وتجديد كروت المشتركين",
                new int[]{ThemeLayoutHelper.textSecondaryColor, -3562148},
                new MainActions(this, 13)),
            ui.createTopMarginParams(10));

        ui.addSectionHeader(body, "اكتشف خدمات سنا");
        ui.addHintText(body, "تصفّح الدليل مباشرة، دون تسجيل دخول");
        ui.addRowItem(
                body,
                R.drawable.ic_tower,
                ThemeLayoutHelper.primaryColor,
                ThemeLayoutHelper.accentColor,
                "الأبراج والترددات",
                "ابحث عن البرج واعرض إعدادات الاستقبال",
                null,
                0,
                new MainActions(this, 14));
        ui.addRowItem(
                body,
                R.drawable.ic_merchant,
                ThemeLayoutHelper.textSecondaryColor,
                ThemeLayoutHelper.hintColor,
                "الموزعون ونقاط البيع",
                "ابحث بالاسم أو المنطقة وتواصل مع نقطة البيع",
                null,
                0,
                new MainActions(this, 15));

        TextView version = ui.createTextView(
                "سنا للبث الرقمي  •  1.6.22",
                12,
                ThemeLayoutHelper.mutedTextColor,
                false);
        version.setGravity(Gravity.CENTER);
        body.addView(version, ui.createTopMarginParams(26));
        setContentView((LinearLayout) screen.root);
    }

    /**
     * Builds a tappable card row: a gradient icon badge, a weighted text column with title and
     * subtitle, then a chevron. The weight lets the text fill the space between badge and chevron,
     * and setClickFeedback makes the whole row run action.
     */
    public final LinearLayout buildMenuCard(
            int icon,
            String title,
            String subtitle,
            int[] gradient,
            Runnable action) {
        LinearLayout row = ui.createHorizontalLayout();
        row.setPadding(
                ui.dpToPx(16),
                ui.dpToPx(16),
                ui.dpToPx(14),
                ui.dpToPx(16));
        row.setMinimumHeight(ui.dpToPx(92));
        row.setBackground(ThemeLayoutHelper.createRippleDrawable(
                ui.createRoundedDrawable(
                        22,
                        ThemeLayoutHelper.cardColor,
                        ThemeLayoutHelper.strokeColor),
                576394920));
        ui.setElevationDp(row, 4);

        row.addView(ui.createGradientBadge(
                icon,
                58,
                28,
                gradient));

        LinearLayout text = ui.createVerticalLayout();
        text.addView(ui.createTextView(title, 17, ThemeLayoutHelper.textColor, true));
        text.addView(ui.createTextView(subtitle, 12.5f, ThemeLayoutHelper.mutedTextColor, false));
        ViewGroup.MarginLayoutParams textParams = ThemeLayoutHelper.createWeightedParams();
        textParams.setMarginStart(ui.dpToPx(14));
        textParams.setMarginEnd(ui.dpToPx(8));
        row.addView(text, textParams);
        row.addView(ui.createIcon(R.drawable.ic_chevron_left, ThemeLayoutHelper.chipColor, 20));
        ui.setClickFeedback(row, action);
        return row;
    }

    /**
     * Subscriber login form. It drops any loaded account and sets section to home, so a later
     * login starts on the home page. FLAG_SECURE is added while phone and card number are on
     * screen. When pendingCardId is set, only the titles change to the add-card wording; the form
     * and its submit action stay the same.
     */
    public final void showLogin() {
        accountData = null;
        section = "home";
        setFullscreen(true);
        screenName = "login";
        boolean addingAccount = pendingCardId > 0L;
        PageSheet view = ui.createSheet(
                addingAccount ? "إضافة كرت" : "تسجيل الدخول",
                addingAccount ? "أدخل بيانات الكرت الآخر" : "حساب مشترك",
                R.drawable.ic_arrow_back,
                new MainActions(this, 19),
                false);
        screen = view;
        content = (LinearLayout) view.content;
        progressBar = (ProgressBar) view.progressBar;
        // A request may still be running when this screen replaces the previous one, so the new
        // bar follows busy.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        setContentView((LinearLayout) screen.root);

        LinearLayout form = ui.addCard(content, 8);
        form.setPadding(
                ui.dpToPx(20),
                ui.dpToPx(22),
                ui.dpToPx(20),
                ui.dpToPx(22));
        form.addView(ui.createGradientBadge(
                R.drawable.ic_user,
                56,
                28,
                -12643704,
                -8703018));
        TextView title = ui.createTextView(
                "مرحبًا بك في سنا",
                21,
                ThemeLayoutHelper.textColor,
                true);
        form.addView(title);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = ui.dpToPx(14);
        ui.addHintText(
                form,
                "سجّل دخولك باستخدام رقم الهاتف المسجل ورقم كرت الاشتراك.");

        // The fingerprint button appears only when BiometricLock reports that subscriber biometric
        // login is possible. The same action instance serves both the button and the automatic
        // prompt.
        boolean biometricReady = BiometricLock.canLoginWithBiometric(this, "subscriber");
        MainActions biometricLogin = new MainActions(this, 20);
        if (biometricReady) {
            ui.addDangerButton(
                    form,
                    "الدخول بالبصمة",
                    R.drawable.ic_shield,
                    biometricLogin);
            TextView separator = ui.createTextView(
                    "أو أدخل بياناتك",
                    12.5f,
                    ThemeLayoutHelper.mutedTextColor,
                    false);
            separator.setGravity(Gravity.CENTER);
            form.addView(separator, ui.createTopMarginParams(14));
        }

        InputField phone = ui.addInputField(
                form,
                "رقم الهاتف",
                "09xxxxxxxx",
                InputType.TYPE_CLASS_PHONE,
                R.drawable.ic_phone,
                true);
        InputField card = ui.addInputField(
                form,
                "رقم الكرت",
                "مثال: 123456",
                InputType.TYPE_CLASS_NUMBER,
                R.drawable.ic_smart_card,
                true);
        // The submit action is given both input fields, not their text, so it can read them when
        // tapped.
        ui.addPrimaryButton(
                form,
                "دخول إلى حسابي",
                R.drawable.ic_shield,
                new ActionRunnable(this, phone, card, 17));

        ui.addInfoCard(
                content,
                R.drawable.ic_shield,
                ThemeLayoutHelper.primaryColor,
                ThemeLayoutHelper.accentColor,
                null,
                "تبقى جلسة دخولك محفوظة على هذا الجهاز بصورة مشفّرة.");
        ui.animateChildrenIn(content);
        // Automatic prompt, at most once per activity. It is posted on content with a 350 ms
        // delay, so it runs on the main thread after the screen has been set.
        if (biometricReady && !biometricPrompted) {
            biometricPrompted = true;
            content.postDelayed(biometricLogin, 350L);
        }
    }

    /**
     * Sends phone, card number and a device name built from manufacturer and model. LoginCallback
     * keeps phone, card and the add-card flag for the response. If building the payload or
     * submitting throws, for instance RejectedExecutionException after the executor was shut down,
     * the user sees the generic check-your-details error.
     */
    public final void login(String phone, String card, final boolean addingAccount) {
        try {
            requestAction("login", new JSONObject()
                    .put("phone", phone)
                    .put("cardNo", card)
                    .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL),
                new LoginCallback(this, phone, card, addingAccount));
        } catch (Exception ignored) {
            showError("راجع بيانات الدخول.");
        }
    }

    /**
     * Switches to another saved card. The target card is taken out of the saved list first.
     * saveCard then writes the card being left into the list, and only after that is the new token
     * stored; in the reverse order, saveCard would pair the new token with the old profile. Then
     * the old data is dropped and the splash and bootstrap run for the new card.
     */
    public final void openCard(long id) {
        if (busy) {
            return;
        }
        JSONObject saved = ApiClient.removeAccount(this, id);
        if (saved == null) {
            showError("تعذر فتح الكرت.");
            return;
        }
        try {
            saveCard();
            session.saveToken(saved.optString("token"));
        } catch (Exception ignored) {
            showError("تعذر فتح الكرت.");
            return;
        }
        // Requests started for the previous card now carry an older generation than the field.
        generation++;
        accountData = null;
        section = "home";
        showSplash();
        bootstrap();
    }

    /**
     * Writes the open card and its current token into the saved-accounts list, returning without a
     * token or a loaded profile. Under the ApiClient lock it requires a positive id and a token of
     * exactly 43 letters, digits, underscores or hyphens, throwing IllegalArgumentException
     * otherwise. The list is rebuilt without null entries or entries with this id, and the card is
     * appended last. Example: saving A into [A, B] gives [B, A].
     */
    public final void saveCard() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String token = session.getToken();
        JSONObject profile = accountData == null ? null
                : accountData.optJSONObject("profile");
        if (token == null || profile == null) {
            return;
        }
        long id = profile.optLong("subscriberId");
        String card = profile.optString("cardNo");
        String name = profile.optString("name");
        synchronized (ApiClient.class) {
            if (id <= 0L || !token.matches("[A-Za-z0-9_-]{43}")) {
                throw new IllegalArgumentException("account");
            }
            JSONArray current = ApiClient.loadAccounts(this);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && item.optLong("id") != id) {
                    next.put(item);
                }
            }
            // Appending last means restoreStoredSession, which reads index 0, picks the card saved
            // longest ago.
            next.put(new JSONObject()
                    .put("id", id)
                    .put("card", card == null ? "" : card)
                    .put("name", name == null ? "" : name)
                    .put("token", token));
            ApiClient.saveAccounts(this, next);
        }
    }

    /**
     * Back from the login screen. In add-card mode, the saved card whose id is pendingCardId is
     * reopened: its entry is removed and its token restored. If that entry is missing or storing
     * the token throws, the first saved account is tried instead. pendingCardId is cleared before
     * either attempt, so add-card mode ends here. Outside add-card mode, or when both attempts
     * fail, the welcome screen is shown.
     */
    public final void resumeSession() {
        if (busy) {
            return;
        }
        if (pendingCardId > 0L) {
            JSONObject saved = ApiClient.removeAccount(this, pendingCardId);
            pendingCardId = 0L;
            if (saved != null) {
                try {
                    session.saveToken(saved.optString("token"));
                    showSplash();
                    bootstrap();
                    return;
                } catch (Exception ignored) {
                }
            }
            if (restoreStoredSession()) {
                showSplash();
                bootstrap();
                return;
            }
        }
        showWelcome();
    }

    /**
     * A dialog cannot be shown on a finishing activity, so errors that arrive after finish() are
     * dropped.
     */
    public final void showError(String message) {
        if (!isFinishing()) {
            ui.showMessageDialog(message);
        }
    }

    /**
     * Opens the public directory screen, passing kind in the section extra.
     */
    public final void openDirectory(String kind) {
        startActivity(new Intent(this, DirectoryActivity.class)
                .putExtra("section", kind));
    }

    /**
     * Saves the report signature and key. On recreation, start restores them, so a repeated report
     * keeps its request key.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("pendingSignature", pendingSignature);
        bundle.putString("pendingKey", pendingKey);
    }

    /**
     * Locks again when the app returns to the foreground. It does nothing before start has created
     * session, on the welcome or login screens, without a token, or when BiometricLock says no
     * unlock is required. Unlike the lock shown in start, this dialog gets no follow-up action.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (session == null
                || "welcome".equals(screenName)
                || "login".equals(screenName)
                || session.getToken() == null
                || !BiometricLock.shouldRequireUnlock(this, "subscriber")) {
            return;
        }
        if (dialog == null || !dialog.isShowing()) {
            dialog = BiometricLock.showBiometricLockDialog(this, ui, null);
        }
    }

    /**
     * Toggles only FLAG_SECURE: true adds it and false clears it. Nothing else about the window
     * changes.
     */
    public final void setFullscreen(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Builds a main page with the four-tab bottom bar and points content and progressBar at the
     * new sheet's views, so callers must fill content only after this returns. The back arrow gets
     * a mode-17 action only when showBack is true. Tabs are rebuilt from scratch on each call. The
     * tab whose key equals the active section gets the gradient frame, a white icon and a
     * primary-coloured label.
     */
    public final void showPage(
            String title,
            String subtitle,
            boolean fullscreen,
            boolean showBack) {
        setFullscreen(fullscreen);
        screenName = "main";
        PageSheet view = ui.createSheet(
                title,
                subtitle,
                R.drawable.ic_arrow_back,
                showBack ? new MainActions(this, 17) : null,
                true);
        screen = view;
        content = (LinearLayout) view.content;
        progressBar = (ProgressBar) view.progressBar;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);

        // The wallet page has no tab of its own and highlights home. Other sections without a tab,
        // such as visit-form, highlight none.
        String activeSection = "wallet".equals(section)
                ? "home"
                : section;
        // One consumer is shared by all tabs, and each tab wraps it with its own key.
        ActionConsumer onSelect = new ActionConsumer(this, 1);
        LinearLayout navBar = (LinearLayout) screen.footer;
        navBar.removeAllViews();
        // The bound is the tab count that each of the three section arrays must provide.
        for (int index = 0; index < 4; index++) {
            String key = SECTION_KEYS[index];
            boolean selected = key.equals(activeSection);
            LinearLayout item = ui.createVerticalLayout();
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(0, ui.dpToPx(6), 0, ui.dpToPx(6));
            Activity activity = ui.activity;
            FrameLayout iconFrame = new FrameLayout(activity);
            if (selected) {
                iconFrame.setBackground(ui.createGradientDrawable(
                        16,
                        GradientDrawable.Orientation.RIGHT_LEFT,
                        -12643704,
                        -8703018));
                ui.setElevationDp(iconFrame, 3);
            }
            ImageView icon = new ImageView(activity);
            icon.setImageResource(SECTION_ICONS[index]);
            icon.setImageTintList(ColorStateList.valueOf(
                    selected ? -1 : ThemeLayoutHelper.mutedTextColor));
            // The tab is read through its content description, so the icon is hidden from
            // accessibility.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(
                    ui.dpToPx(22),
                    ui.dpToPx(22),
                    Gravity.CENTER));
            item.addView(iconFrame, new LinearLayout.LayoutParams(
                    ui.dpToPx(54),
                    ui.dpToPx(32)));
            TextView label = ui.createTextView(
                    SECTION_TITLES[index],
                    12,
                    selected ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.mutedTextColor,
                    false);
            label.setTypeface(ui.typefaceMedium);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            item.addView(label, ui.createTopMarginParams(4));
            item.setContentDescription(SECTION_TITLES[index]);
            item.setBackground(ThemeLayoutHelper.createRippleDrawable(
                    ui.createRoundedDrawable(22, 0, 0),
                    526063272));
            ui.setClickFeedback(item, new app.ui.ActionRunnable(onSelect, 18, key));
            navBar.addView(item, ThemeLayoutHelper.createWeightedParams());
        }
        navBar.setVisibility(View.VISIBLE);
        ((LinearLayout) screen.root).requestApplyInsets();
        setContentView((LinearLayout) screen.root);
    }

    /**
     * Draws the page named by section, and returns without drawing while no account is loaded.
     * Every case calls showPage first, which replaces content, and then fills it. The visits,
     * technicians and notifications cases show a skeleton and request data; the rest of those
     * pages is left to the response handlers with modes 6, 1 and 2.
     */
    public final void renderSection() {
        if (accountData == null) {
            return;
        }
        switch (section) {
            case "visit-form":
                showPage(
                        "طلب زيارة فني",
                        "تركيب أو صيانة أو ضبط إشارة",
                        false,
                        true);
                // Visit request form. Option indexes line up with visitKinds and timeKeys, which
                // FormSubmitTask receives along with the two selection states.
                LinearLayout visitForm = ui.addCard(content, 6);
                visitForm.addView(ui.createTextView(
                        "ما نوع الزيارة؟",
                        18,
                        ThemeLayoutHelper.textColor,
                        true));
                // Keys in the same order as the grid labels below. The grid starts with index 1,
                // the maintenance option, selected.
                String[] visitKinds = {"install", "maintenance", "signal"};
                SelectionState visitKind = ui.addOptionGrid(
                        visitForm,
                        new String[]{
                            "تركيب جديد",
                            "صيانة",
                            "ضبط إشارة"
                        },
                        new int[]{R.drawable.ic_subscriber_channels, R.drawable.ic_dealer_technician, R.drawable.ic_tower},
                        1);
                InputField address = ui.addInputField(
                        visitForm,
                        "العنوان",
                        "المدينة، الحي، أقرب معلم",
                        InputType.TYPE_CLASS_TEXT,
                        R.drawable.ic_merchant,
                        false);
                InputField contactPhone = ui.addInputField(
                        visitForm,
                        "رقم التواصل",
                        "09xxxxxxxx",
                        InputType.TYPE_CLASS_PHONE,
                        R.drawable.ic_phone,
                        true);
                // accountData is non-null here because renderSection returned early otherwise. The
                // profile may still be missing, and then the phone field starts empty.
                JSONObject visitProfile = accountData == null
                        ? null
                        : accountData.optJSONObject("profile");
                // Example: +218 91 234 5678 becomes 218912345678, drops the 218 prefix to give
                // 912345678, and then gains a leading 0 to give 0912345678. A 00218 prefix is
                // removed the same way.
                String phoneDigits = visitProfile == null
                        ? ""
                        : visitProfile.optString("phone").replaceAll("[^0-9]", "");
                // The profile phone is brought to the local 09xxxxxxxx form.
                if (phoneDigits.startsWith("00218")) {
                    phoneDigits = phoneDigits.substring(5);
                } else if (phoneDigits.startsWith("218")) {
                    phoneDigits = phoneDigits.substring(3);
                }
                if (phoneDigits.matches("9[0-9]{8}")) {
                    phoneDigits = "0".concat(phoneDigits);
                }
                // A number that is not 09 followed by eight digits, such as 12345, leaves the
                // contact field empty for the user to fill.
                String contactNumber = !phoneDigits.matches("09[0-9]{8}") ? "" : phoneDigits;
                ((EditText) contactPhone.editText).setText(contactNumber);
                visitForm.addView(ui.createTextView(
                        "الوقت المناسب",
                        13.5f,
                        ThemeLayoutHelper.textColor,
                        true), ui.createTopMarginParams(16));
                // Time keys in the same order as the labels. Index 0, any time, starts selected.
                String[] timeKeys = {"any", "morning", "evening"};
                SelectionState visitTime = ui.addOptionGrid(
                        visitForm,
                        new String[]{
                            "أي وقت",
                            "صباحًا",
                            "مساءً"
                        },
                        new int[]{R.drawable.ic_schedule, R.drawable.ic_schedule, R.drawable.ic_schedule},
                        0);
                InputField notes = ui.addInputField(
                        visitForm,
                        "وصف المشكلة (اختياري)",
                        "مثال: الإشارة ضعيفة منذ أمس",
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                        0,
                        false);
                ((EditText) notes.editText).setMinLines(2);
                // The picker button starts with an empty label, and refreshPicker runs once
                // straight away. A view holds one click listener, so the listener set next
                // replaces whatever listener addSecondaryButton installed.
                View visitPicker = ui.addSecondaryButton(visitForm, "", R.drawable.ic_user, new DialogRunnable(6));
                app.ui.ActionRunnable refreshPicker = new app.ui.ActionRunnable(this, 14, visitPicker);
                refreshPicker.run();
                visitPicker.setOnClickListener(new ActionClickListener(this, 2, refreshPicker));
                ui.addPrimaryButton(
                        visitForm,
                        "إرسال طلب الزيارة",
                        R.drawable.ic_check_circle,
                        new FormSubmitTask(
                                this,
                                address,
                                contactPhone,
                                visitKinds,
                                visitKind,
                                timeKeys,
                                visitTime,
                                notes));
                ui.addInfoCard(
                        content,
                        R.drawable.ic_info,
                        ThemeLayoutHelper.primaryColor,
                        ThemeLayoutHelper.accentColor,
                        null,
                        "يصل طلبك لموزعك ليعيّن لك فنيًا، وستجد التحديثات في الإشعارات وفي «طلبات الزيارة». الأجرة يُتفق عليها مع الفني مباشرة.");
                ui.animateChildrenIn(content);
                break;
            // Problem report form. supportKinds serves as the grid labels and is also passed to
            // ActionTask together with the selection. A new kind needs an entry at the same index
            // in both supportKinds and supportIcons.
            case "support":
                showPage(
                        "مركز الأعطال",
                        "نحن هنا لمساعدتك",
                        false,
                        true);
                LinearLayout support = ui.addCard(content, 6);
                support.addView(ui.createTextView(
                        "كيف نقدر نساعدك؟",
                        19,
                        ThemeLayoutHelper.textColor,
                        true));
                ui.addHintText(
                        support,
                        "يرتبط البلاغ باشتراكك تلقائيًا لتسهيل المتابعة.");
                String[] supportKinds = {
                    "انقطاع الإشارة",
                    "مشكلة في القنوات",
                    "مشكلة في الكرت",
                    "مشكلة أخرى"
                };
                int[] supportIcons = {
                    R.drawable.ic_tower,
                    R.drawable.ic_subscriber_channels,
                    R.drawable.ic_smart_card,
                    R.drawable.ic_info
                };
                support.addView(ui.createTextView(
                        "نوع المشكلة",
                        13.5f,
                        ThemeLayoutHelper.textColor,
                        true), ui.createTopMarginParams(16));
                SelectionState supportKind = ui.addOptionGrid(
                        support,
                        supportKinds,
                        supportIcons,
                        0);
                InputField message = ui.addInputField(
                        support,
                        "وصف المشكلة",
                        "وضح المشكلة ووقت ظهورها",
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                        0,
                        false);
                ((EditText) message.editText).setMinLines(3);
                ui.addPrimaryButton(
                        support,
                        "إرسال البلاغ",
                        R.drawable.ic_dealer_technician,
                        new ActionTask(
                                this,
                                message,
                                supportKinds,
                                supportKind,
                                8));
                ui.addRowItem(
                        content,
                        R.drawable.ic_assignment,
                        ThemeLayoutHelper.primaryColor,
                        ThemeLayoutHelper.accentColor,
                        "متابعة بلاغاتي",
                        "حالة بلاغات الأعطال السابقة",
                        null,
                        0,
                        new MainActions(this, 0));
                ui.addRowItem(
                        content,
                        R.drawable.ic_dealer_technician,
                        ThemeLayoutHelper.warnColor,
                        ThemeLayoutHelper.infoColor,
                        "تحتاج فنيًا؟",
                        "تواصل مع فنيي التركيب والصيانة في مجموعتك",
                        null,
                        0,
                        new MainActions(this, 1));
                ui.animateChildrenIn(content);
                break;
            case "visits":
                showPage(
                        "طلبات الزيارة",
                        "تابع حالة طلبك والفني المعيّن",
                        false,
                        true);
                // Placeholder blocks stay until the mode-6 handler receives the visits response.
                ui.addSkeletonLoader(content, 140, 140);
                requestAction(
                        "visits",
                        null,
                        new MainActivityResponseHandler(this, 6));
                break;
            // Wallet page. A balance card is followed by one of three endings: a pending
            // operation, top-up disabled, or the top-up and purchase forms. Every ending except
            // the storage-error case also draws the history.
            case "wallet":
                showPage(
                        "المحفظة والشحن",
                        "رصيدك وعمليات الشحن والشراء",
                        true,
                        true);
                LinearLayout balance = ui.createVerticalLayout();
                GradientDrawable walletCard = new GradientDrawable(
                        GradientDrawable.Orientation.TR_BL,
                        new int[]{-15836605, -15564708, -14702982});
                walletCard.setCornerRadius(ui.dpToPx(24));
                ui.applyStroke(walletCard);
                balance.setBackground(new LayerDrawable(new Drawable[]{
                    walletCard,
                    new ArcWaveDrawable(ui, false)
                }));
                // Clipping to the rounded outline keeps the wave layer inside the 24 dp corners.
                balance.setClipToOutline(true);
                balance.setElevation(ui.dpToPx(8));
                balance.setPadding(
                        ui.dpToPx(20),
                        ui.dpToPx(18),
                        ui.dpToPx(20),
                        ui.dpToPx(20));
                LinearLayout balanceTop = ui.createHorizontalLayout();
                balanceTop.addView(ui.createIcon(R.drawable.ic_wallet, -1, 22));
                TextView balanceTitle = ui.createTextView(
                        "رصيدك الحالي",
                        14,
                        -637534209,
                        true);
                ViewGroup.MarginLayoutParams balanceTitleParams =
                        ThemeLayoutHelper.createWeightedParams();
                balanceTitleParams.setMarginStart(ui.dpToPx(8));
                balanceTop.addView(balanceTitle, balanceTitleParams);
                balanceTop.addView(ui.createChip(
                        -1,
                        788529151,
                        "محفظة سنا"));
                balance.addView(balanceTop, ui.createTopMarginParams(0));
                TextView amount = ui.createTextView(
                        ThemeLayoutHelper.formatCurrency(
                                accountData.optString("balance", "—")),
                        34,
                        -1,
                        true);
                // Left-to-right direction keeps digits and currency in order inside the
                // right-to-left layout.
                amount.setTextDirection(View.TEXT_DIRECTION_LTR);
                amount.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                balance.addView(amount, ui.createTopMarginParams(14));
                content.addView(balance, ui.createTopMarginParams(6));

                JSONObject capabilities = accountData.optJSONObject("capabilities");
                // Top-up needs capabilities.prepaid to be true; a missing capabilities object
                // counts as false.
                boolean canTopUp = capabilities != null && capabilities.optBoolean("prepaid");
                try {
                    // A pending record blocks every new wallet operation, and only the resume
                    // button and the history are shown. The break inside try leaves the whole
                    // switch, not just the block.
                    JSONObject pending = session.getPayment(subscriberId());
                    if (pending != null) {
                        View pendingCard = ui.addInfoCard(
                                content,
                                R.drawable.ic_warning,
                                ThemeLayoutHelper.warnColor,
                                ThemeLayoutHelper.infoColor,
                                "عملية تنتظر تأكيد النتيجة",
                                "سنراجع نفس العملية قبل بدء عملية جديدة، لحماية رصيدك من تكرار الخصم.");
                        pendingCard.setPadding(
                                ui.dpToPx(16),
                                ui.dpToPx(16),
                                ui.dpToPx(16),
                                ui.dpToPx(16));
                        ui.addDangerButton(
                                content,
                                "متابعة نتيجة العملية",
                                R.drawable.ic_sync,
                                new MainActionRunnable(this, pending, 0));
                        renderHistory();
                        ui.animateChildrenIn(content);
                        break;
                    }
                } catch (Exception ignored) {
                    // If the store cannot be read, the page ends with this card: no history, no
                    // entry animation and no purchase form.
                    ui.addInfoCard(
                            content,
                            R.drawable.ic_warning,
                            ThemeLayoutHelper.errorColor,
                            ThemeLayoutHelper.dangerColor,
                            null,
                            "تعذر قراءة سجل العملية على الجهاز. تواصل مع الدعم قبل إعادة الشراء.");
                    break;
                }
                // Without prepaid support, the info card and history replace the forms.
                if (!canTopUp) {
                    ui.addInfoCard(
                            content,
                            R.drawable.ic_info,
                            ThemeLayoutHelper.primaryColor,
                            ThemeLayoutHelper.accentColor,
                            null,
                            "الشحن والشراء من الرصيد غير متاحين حاليًا. يمكنك التجديد فورًا بالدفع الإلكتروني.");
                    renderHistory();
                    ui.animateChildrenIn(content);
                    break;
                }
                LinearLayout topUp = ui.addCard(content, 14);
                LinearLayout topUpHeading = ui.createHorizontalLayout();
                topUpHeading.addView(ui.createIconBadge(
                        R.drawable.v2_cart,
                        ThemeLayoutHelper.primaryColor,
                        ThemeLayoutHelper.accentColor,
                        44,
                        22,
                        false));
                LinearLayout topUpText = ui.createVerticalLayout();
                topUpText.addView(ui.createTextView(
                        "شحن كرت مسبق الدفع",
                        17,
                        ThemeLayoutHelper.textColor,
                        true));
                topUpText.addView(ui.createTextView(
                        "كرت القيمة يضيف رصيدًا، وكرت الباقة يجدد اشتراكك مباشرة.",
                        12.5f,
                        ThemeLayoutHelper.mutedTextColor,
                        false));
                ViewGroup.MarginLayoutParams topUpTextParams =
                        ThemeLayoutHelper.createWeightedParams();
                topUpTextParams.setMarginStart(ui.dpToPx(12));
                topUpHeading.addView(topUpText, topUpTextParams);
                topUp.addView(topUpHeading, ui.createTopMarginParams(0));
                // Number input with the password variation, so the code is masked as it is typed.
                InputField code = ui.addInputField(
                        topUp,
                        "رمز الشحن",
                        "16 رقمًا",
                        InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                        R.drawable.ic_key,
                        true);
                ui.addPrimaryButton(
                        topUp,
                        "شحن الكرت",
                        R.drawable.v2_cart,
                        new app.ui.ActionRunnable(this, 13, code));

                // The purchase card is shown only when the account lists at least one pack.
                JSONArray packs = accountData.optJSONArray("packs");
                if (packs != null && packs.length() > 0) {
                    LinearLayout purchase = ui.addCard(content, 14);
                    LinearLayout purchaseHeading = ui.createHorizontalLayout();
                    purchaseHeading.addView(ui.createIconBadge(
                            R.drawable.ic_subscriber_subscription,
                            ThemeLayoutHelper.primaryColor,
                            ThemeLayoutHelper.accentColor,
                            44,
                            22,
                            false));
                    LinearLayout purchaseText = ui.createVerticalLayout();
                    purchaseText.addView(ui.createTextView(
                            "شراء باقة من رصيدك",
                            17,
                            ThemeLayoutHelper.textColor,
                            true));
                    purchaseText.addView(ui.createTextView(
                            "يُخصم السعر من رصيدك ويُحدّث تاريخ الاشتراك مباشرة.",
                            12.5f,
                            ThemeLayoutHelper.mutedTextColor,
                            false));
                    ViewGroup.MarginLayoutParams purchaseTextParams =
                            ThemeLayoutHelper.createWeightedParams();
                    purchaseTextParams.setMarginStart(ui.dpToPx(12));
                    purchaseHeading.addView(purchaseText, purchaseTextParams);
                    purchase.addView(purchaseHeading, ui.createTopMarginParams(0));
                    // labels and prices follow the order of packs, so the index selected in
                    // addRadioList also indexes packs, which ActionRunnable receives. Each entry
                    // of packs must be an object: optJSONObject returns null otherwise, and the
                    // name lookup then throws.
                    String[] labels = new String[packs.length()];
                    String[] prices = new String[packs.length()];
                    for (int index = 0; index < packs.length(); index++) {
                        JSONObject pack = packs.optJSONObject(index);
                        labels[index] = pack.optString("name");
                        prices[index] = ThemeLayoutHelper.formatCurrency(pack.optString("price"));
                    }
                    SelectionState selectedPack = ui.addRadioList(
                            purchase,
                            labels,
                            null,
                            prices);
                    ui.addPrimaryButton(
                            purchase,
                            "شراء وتجديد الآن",
                            R.drawable.ic_subscriber_subscription,
                            new ActionRunnable(this, packs, selectedPack, 16));
                }
                renderHistory();
                ui.animateChildrenIn(content);
                break;
            case "technicians":
                showPage(
                        "الفنيون",
                        "فنيو التركيب والصيانة في مجموعتك",
                        false,
                        true);
                ui.addSkeletonLoader(content, 120, 120, 120);
                requestAction(
                        "technicians",
                        null,
                        new MainActivityResponseHandler(this, 1));
                break;
            case "notifications":
                showPage(
                        "مركز الإشعارات",
                        "تنبيهات اشتراكك وكل جديد من سنا",
                        false,
                        true);
                ui.addSkeletonLoader(content, 96, 96, 96);
                requestAction(
                        "notifications",
                        null,
                        new MainActivityResponseHandler(this, 2));
                break;
            // Home page, drawn for home and for any section value without its own case.
            default:
                JSONObject profile = accountData.optJSONObject("profile");
                String renderedName = profile == null
                        ? ""
                        : profile.optString("name");
                // An empty or missing name gives the generic title.
                String title = renderedName.isEmpty()
                        ? "اشتراكي"
                        : "أهلًا، " + renderedName;
                // Greeting by the device hour: 0 to 11 gives the morning text and 12 to 23 the
                // evening text. For example, 11:59 is morning and 12:00 is evening.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String greeting = (hour < 12
                        ? "صباح الخير"
                        : "مساء الخير")
                        + " • خدمات المشتركين";
                showPage(title, greeting, false, false);
                SwipeRefreshLayout refreshPanel = ui.wrapWithRefresh(
                        screen,
                        new DialogRunnable(6));
                refreshPanel.setOnRefreshListener(new RefreshListener(this, 15, refreshPanel));
                // Without a profile, the page stays empty apart from the nav bar and the refresh
                // wrapper.
                if (profile == null) {
                    break;
                }
                feedContainer = ui.createVerticalLayout();
                content.addView(
                        feedContainer,
                        ui.createTopMarginParams(4));
                PromoCardsConsumer feed = new PromoCardsConsumer(this, feedContainer);
                // Banners.banners is static, so the cached feed outlives this activity. On first
                // use it is loaded from the banners preferences and filtered, and unreadable JSON
                // leaves an empty list.
                if (Banners.banners == null) {
                    try {
                        String storedFeed = getSharedPreferences("banners", MODE_PRIVATE)
                                .getString("feed", "{}");
                        Banners.banners = Banners.filterBanners(new JSONObject(storedFeed));
                    } catch (Exception ignored) {
                        Banners.banners = new JSONArray();
                    }
                }
                feed.accept(Banners.banners);
                // A remote fetch is queued at most once per 600 000 ms, which is ten minutes.
                // lastFetch is updated before queuing, so another render inside that window, or a
                // failed fetch, does not queue a second one. With lastFetch at 0 the check passes.
                if (System.currentTimeMillis() - Banners.lastFetch >= 600_000L) {
                    Banners.lastFetch = System.currentTimeMillis();
                    Banners.executor.execute(new DeferredAction(this, 29, feed));
                }
                String status = profile.optString("status");
                int days = profile.optInt("daysRemaining");

                LinearLayout subscriptionCard = ui.createVerticalLayout();
                GradientDrawable subscriptionSurface = new GradientDrawable(
                        GradientDrawable.Orientation.TR_BL,
                        new int[]{-14415283, ThemeLayoutHelper.primaryColor, -8703018});
                subscriptionSurface.setCornerRadius(ui.dpToPx(26));
                ui.applyStroke(subscriptionSurface);
                subscriptionCard.setBackground(new LayerDrawable(new Drawable[]{
                    subscriptionSurface,
                    new ArcWaveDrawable(ui, false)
                }));
                subscriptionCard.setClipToOutline(true);
                subscriptionCard.setElevation(ui.dpToPx(10));
                subscriptionCard.setPadding(
                        ui.dpToPx(20),
                        ui.dpToPx(16),
                        ui.dpToPx(20),
                        ui.dpToPx(16));

                LinearLayout cardHeading = ui.createHorizontalLayout();
                cardHeading.addView(ui.createIcon(
                        R.drawable.ic_satellite,
                        -3562148,
                        24));
                TextView cardTitle = ui.createTextView(
                        "بطاقة اشتراك سنا",
                        13,
                        -637534209,
                        true);
                ViewGroup.MarginLayoutParams cardTitleParams =
                        ThemeLayoutHelper.createWeightedParams();
                cardTitleParams.setMarginStart(ui.dpToPx(8));
                cardHeading.addView(cardTitle, cardTitleParams);
                // Chip colour: one for active, one shared by expired and blocked, and another for
                // any other status, including empty.
                int statusColor = "active".equals(status)
                        ? -11870565
                        : "expired".equals(status)
                        || "blocked".equals(status)
                        ? -30080
                        : -15770;
                // The two replace calls strip the leading subscription word, so the chip shows
                // only the state; for example, "اشتراكك فعّال" becomes "فعّال". status comes from
                // optString and is never null, so calling equals on it cannot throw.
                cardHeading.addView(ui.createChip(
                        statusColor,
                        788529151,
                        "● " + (status.equals("active")
                        ? "اشتراكك فعّال"
                        : status.equals("expired")
                        ? "انتهى الاشتراك"
                        : status.equals("blocked")
                        ? "الاشتراك موقوف"
                        : "الحالة تحتاج مراجعة")
                        .replace("اشتراكك ", "")
                        .replace("الاشتراك ", "")));
                subscriptionCard.addView(cardHeading, ui.createTopMarginParams(0));

                TextView cardLabel = ui.createTextView(
                        "رقم الكرت",
                        12,
                        -1275068417,
                        false);
                cardLabel.setGravity(Gravity.CENTER);
                subscriptionCard.addView(cardLabel, ui.createTopMarginParams(8));
                // An empty card number is shown as a dash.
                TextView cardNumber = ui.createTextView(
                        (!profile.optString("cardNo").isEmpty()
                        ? profile.optString("cardNo")
                        : "—"),
                        34,
                        -1,
                        true);
                cardNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
                cardNumber.setLetterSpacing(0.08f);
                cardNumber.setGravity(Gravity.CENTER);
                subscriptionCard.addView(cardNumber, ui.createTopMarginParams(2));

                LinearLayout cardDetails = ui.createHorizontalLayout();
                cardDetails.setBaselineAligned(false);
                LinearLayout cardText = ui.createVerticalLayout();
                // The dash default covers a missing key, and the isEmpty check covers a key whose
                // value is an empty string.
                String packName = profile.optString("packName", "—");
                TextView packLabel = ui.createTextView(
                        "الباقة: " + (packName.isEmpty() ? "—" : packName),
                        12,
                        -1,
                        true);
                packLabel.setMaxLines(1);
                packLabel.setEllipsize(TextUtils.TruncateAt.END);
                cardText.addView(packLabel);
                cardText.addView(ui.createTextView(
                        "الانتهاء: " + ThemeLayoutHelper.formatDate(profile.optString("expiresOn")),
                        12,
                        -637534209,
                        false));
                cardText.addView(ui.createTextView(
                        "آخر تجديد",
                        11,
                        -1275068417,
                        false), ui.createTopMarginParams(6));
                JSONObject lastRenewal = profile.optJSONObject("lastRenewal");
                String renewalText = lastRenewal == null
                        ? "لا يوجد تجديد مسجّل"
                        : ThemeLayoutHelper.formatDate(lastRenewal.optString("date"));
                // The amount is appended only when lastRenewal has an amount that is not JSON
                // null.
                if (lastRenewal != null && !lastRenewal.isNull("amount")) {
                    renewalText += " • "
                            + ThemeLayoutHelper.formatCurrency(lastRenewal.optString("amount"));
                }
                TextView renewalLabel = ui.createTextView(
                        renewalText,
                        12,
                        -1,
                        true);
                renewalLabel.setMaxLines(2);
                cardText.addView(renewalLabel);
                cardDetails.addView(cardText, ThemeLayoutHelper.createWeightedParams());

                // Ring progress: days are clamped at 0 and capped at 365, then divided by 365. For
                // example, 90 days gives about 0.247; 400 days gives 1.0 while the centre text
                // still reads 400; and -3 gives 0 with the text 0.
                int remainingDays = Math.max(0, profile.optInt("daysRemaining"));
                ProgressRingView ring = new ProgressRingView(ui);
                ring.trackPaint.setColor(822083583);
                ring.primaryTextPaint.setColor(-1);
                ring.secondaryTextPaint.setColor(-637534209);
                float ringFraction = Math.min(365, remainingDays) / 365f;
                String ringValue = String.valueOf(remainingDays);
                float ringProgress = Math.max(0f, Math.min(1f, ringFraction));
                ring.primaryText = ringValue;
                ring.secondaryText = "يوم متبقٍ";
                // The ring fills from 0 to the computed fraction over 900 ms, slowing toward the
                // end.
                ValueAnimator ringAnimator = ValueAnimator.ofFloat(0f, ringProgress);
                ringAnimator.setDuration(900L);
                ringAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
                ringAnimator.addUpdateListener(new AnimationUpdater(ring, 2));
                ringAnimator.start();
                ViewGroup.MarginLayoutParams ringParams = new LinearLayout.LayoutParams(
                        ui.dpToPx(92),
                        ui.dpToPx(92));
                ringParams.setMarginStart(ui.dpToPx(12));
                cardDetails.addView(ring, ringParams);
                subscriptionCard.addView(
                        cardDetails,
                        ui.createTopMarginParams(8));
                content.addView(
                        subscriptionCard,
                        ui.createTopMarginParams(14));
                // Uses the raw daysRemaining, not the clamped value. An active card with 3 days or
                // fewer gets the near-expiry text and one with more gets the remaining-days text;
                // any other status asks for renewal.
                ui.addHintText(
                        content,
                        "active".equals(status)
                                ? days <= 3
                                ? "اقترب انتهاء الاشتراك، تبقّى " + ThemeLayoutHelper.formatDayCount(days) + "."
                                : "متبقٍ " + ThemeLayoutHelper.formatDayCount(days) + " على انتهاء اشتراكك."
                                : "جدّد اشتراكك لاستمرار مشاهدة القنوات.");

                // isNull is true for a missing key as well as for JSON null, so the balance row
                // appears only when the account carries a balance.
                if (!accountData.isNull("balance")) {
                    ui.addRowItem(
                            content,
                            R.drawable.ic_wallet,
                            ThemeLayoutHelper.successColor,
                            ThemeLayoutHelper.successTintColor,
                            "رصيد المحفظة",
                            "شحن كرت وشراء باقات",
                            ThemeLayoutHelper.formatCurrency(accountData.optString("balance")),
                            ThemeLayoutHelper.textColor,
                            new MainActions(this, 5));
                }

                ui.addSectionHeader(content, "خدمات حسابك");
                ArrayList<View> tiles = new ArrayList<>();
                tiles.add(ui.createTile(
                        R.drawable.ic_football,
                        "مباريات اليوم",
                        ThemeLayoutHelper.dangerColor,
                        ThemeLayoutHelper.infoColor,
                        new MainActions(this, 6)));
                tiles.add(ui.createTile(
                        R.drawable.ic_payment,
                        "الدفع الإلكتروني",
                        ThemeLayoutHelper.primaryColor,
                        ThemeLayoutHelper.accentColor,
                        new MainActions(this, 7)));
                tiles.add(ui.createTile(
                        R.drawable.ic_tower,
                        "الأبراج والترددات",
                        ThemeLayoutHelper.dangerColor,
                        ThemeLayoutHelper.infoColor,
                        new MainActions(this, 8)));
                tiles.add(ui.createTile(
                        R.drawable.ic_merchant,
                        "نقاط البيع",
                        ThemeLayoutHelper.textSecondaryColor,
                        ThemeLayoutHelper.hintColor,
                        new MainActions(this, 9)));
                ui.addGridItems(content, tiles);

                ui.addRowItem(
                        content,
                        R.drawable.ic_dealer_technician,
                        ThemeLayoutHelper.warnColor,
                        ThemeLayoutHelper.infoColor,
                        "فنيو التركيب والصيانة",
                        "تواصل مع فني معتمد في منطقتك",
                        null,
                        0,
                        new MainActions(this, 10));

                ui.addSectionHeader(content, "كروتي");
                // Saved cards from the account store, skipping null entries. A card without a name
                // is titled by its number, and each row's action carries the card id.
                JSONArray storedAccounts = ApiClient.loadAccounts(this);
                for (int index = 0; index < storedAccounts.length(); index++) {
                    JSONObject item = storedAccounts.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    long cardId = item.optLong("id");
                    String subtitle = item.optString("name");
                    String card = item.optString("card");
                    if (subtitle.isEmpty()) {
                        subtitle = TextFormatter.join("كرت ", card);
                    }
                    ui.addRowItem(
                            content,
                            R.drawable.ic_smart_card,
                            ThemeLayoutHelper.primaryColor,
                            ThemeLayoutHelper.accentColor,
                            subtitle,
                            TextFormatter.join("كرت رقم ", card),
                            "فتح",
                            ThemeLayoutHelper.primaryColor,
                            new IdRunnable(this, cardId));
                }
                ui.addRowItem(
                        content,
                        R.drawable.ic_smart_card,
                        ThemeLayoutHelper.successColor,
                        ThemeLayoutHelper.successTintColor,
                        "إضافة كرت آخر",
                        "تابع وجدّد أكثر من اشتراك من نفس التطبيق",
                        null,
                        0,
                        new MainActions(this, 2));

                ui.addSectionHeader(content, "الحساب");
                // BiometricManager exists from API 29, so the row is built only there, and only
                // when biometric hardware is present and available. The status text comes from the
                // subscriber flag in the biometric_lock preferences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int biometricStatus = BiometricLock.getBiometricStatus(this);
                    if (biometricStatus != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                            && biometricStatus != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                        boolean biometricEnabled = getSharedPreferences("biometric_lock", MODE_PRIVATE)
                                .getBoolean("subscriber", false);
                        ui.addRowItem(
                                content,
                                R.drawable.ic_shield,
                                ThemeLayoutHelper.primaryColor,
                                ThemeLayoutHelper.accentColor,
                                "الدخول بالبصمة",
                                biometricEnabled
                                        ? "يُطلب التحقق عند كل فتح للتطبيق"
                                        : "احمِ حسابك ببصمتك",
                                biometricEnabled
                                        ? "مفعّل"
                                        : "متوقف",
                                biometricEnabled
                                        ? ThemeLayoutHelper.successColor
                                        : ThemeLayoutHelper.mutedTextColor,
                                new MainActions(this, 3));
                    }
                }
                ui.addRowItem(
                        content,
                        R.drawable.ic_account,
                        ThemeLayoutHelper.errorColor,
                        ThemeLayoutHelper.dangerColor,
                        "تسجيل الخروج",
                        null,
                        null,
                        0,
                        new MainActions(this, 4));
                ui.animateChildrenIn(content);
                break;
        }
    }

    /**
     * Adds the wallet history to content under its own header. Only one row is flagged as
     * uncollected: the first non-credit row in array order. For example, kinds [credit, purchase,
     * purchase] flag index 1, and an all-credit list flags none. Null rows are skipped in both
     * loops.
     */
    public final void renderHistory() {
        ui.addSectionHeader(content, "آخر حركات المحفظة");
        JSONArray history = accountData.optJSONArray("history");
        if (history == null || history.length() == 0) {
            ui.addEmptyState(
                    content,
                    R.drawable.ic_receipt,
                    "لا توجد حركات سابقة.",
                    "ستظهر هنا عمليات الشحن والشراء.");
            return;
        }
        int latestObligation = -1;
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.optJSONObject(index);
            if (row != null && !"credit".equals(row.optString("kind"))) {
                latestObligation = index;
                break;
            }
        }
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.optJSONObject(index);
            if (row == null) {
                continue;
            }
            boolean credit = row.optString("kind").equals("credit");
            boolean uncollected = index == latestObligation;
            // Credit rows get a plus sign and the success colours; every other kind is shown as a
            // pack purchase with a minus sign. The subtitle is createdAt, followed by " ·
            // reference" only when a reference is present.
            ui.addRowItem(
                    content,
                    credit ? R.drawable.ic_add : R.drawable.ic_subscriber_channels,
                    credit ? ThemeLayoutHelper.successColor : ThemeLayoutHelper.primaryColor,
                    credit ? ThemeLayoutHelper.successTintColor : ThemeLayoutHelper.accentColor,
                    credit ? "إضافة رصيد" : "شراء باقة",
                    row.optString("createdAt") + (row.optString("reference").isEmpty()
                            ? ""
                            : " · " + row.optString("reference")),
                    (credit ? "+" : "−") + ThemeLayoutHelper.formatCurrency(row.optString("amount")),
                    credit ? ThemeLayoutHelper.successColor : ThemeLayoutHelper.textColor,
                    new ReceiptRunnable(this, row, credit, uncollected));
        }
    }

    /**
     * While busy, back is ignored entirely, so the activity cannot be left until the request ends.
     * From login it resumes a session; visit-form and visits go to technicians; any other non-home
     * main page goes home. Everything else, including the home page and the welcome and loading
     * screens, falls to the default behaviour.
     */
    @Override
    public final void onBackPressed() {
        if (busy) {
            return;
        }
        if ("login".equals(screenName)) {
            resumeSession();
        } else if ("main".equals(screenName)
                && accountData != null
                && ("visit-form".equals(section)
                || "visits".equals(section))) {
            section = "technicians";
            renderSection();
        } else if ("main".equals(screenName)
                && accountData != null
                && !"home".equals(section)) {
            section = "home";
            renderSection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the lock dialog, then cancels the loading controller along with its executor and
     * dialog. generation is bumped before the executor is stopped, so tasks still holding the old
     * number carry a value older than the field. shutdownNow interrupts the running task and drops
     * the queued ones.
     */
    @Override
    public final void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        LinkOpener controller = loadingController;
        if (controller != null) {
            controller.cancelled = true;
            ((ExecutorService) controller.executor).shutdownNow();
            Dialog controllerDialog = (Dialog) controller.dialog;
            if (controllerDialog != null) {
                controllerDialog.dismiss();
            }
        }
        generation++;
        executor.shutdownNow();
        super.onDestroy();
    }
}
