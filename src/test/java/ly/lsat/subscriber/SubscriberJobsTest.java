/*
 * Drives MainActivity through its screens the way a user would, using Host to click and type by
 * visible text and to wait on conditions, and checks both the screen and the in-process backend's
 * data. Backend data is always read or changed while holding the lock on BackendServer.state(),
 * because the app's requests touch the same objects. Every test starts from fresh() and then logs
 * in through login(), which returns only once home is shown and the activity is no longer busy.
 * The static helpers, and the controller from the last launch, are shared with
 * SubscriberRulesTest; later lifecycle steps act on that controller.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.Banners;
import backend.BackendServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscriber's jobs from MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberJobsTest {
    /**
     * The backend knows this phone and card pair; later assertions show its subscriber id as 1001.
     */
    static final String PHONE = "0912345678", CARD = "123456";

    @Before
    public void setUp() {
        fresh();
    }

    /** A fresh device and process: new backend data, nothing fetched or cached yet. */
    static void fresh() {
        // Host.start renews only the backend data. The static banner cache and the biometric lock
        // counters below are app state that is not part of it, so they are reset here to keep one
        // test's cache or lock from reaching the next.
        Host.start();
        Banners.banners = null;
        Banners.lastFetch = 0;
        app.ui.BiometricLock.startedActivities = 0;
        app.ui.BiometricLock.lockSuspended = false;
        // The notification permission is already held, so no test has to pass a grant step before
        // the app runs.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * Each launch overwrites this with its own controller. The biometric test pauses, stops and
     * restarts through it, and SubscriberRulesTest recreates through it, so it must come from the
     * activity being tested.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity launch(Intent intent) {
        // The explicit component lets push-style intents built with a bare new Intent() reach
        // MainActivity. setup() runs create, start and resume before the activity is returned.
        intent.setClassName("ly.lsat.subscriber", MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Launches the app and logs in through the welcome and login screens; waits for home. */
    static MainActivity login(String phone, String card) {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN));
        Host.click(a, "دخول المشترك");
        typeLogin(a, phone, card);
        return a;
    }

    static void typeLogin(MainActivity a, String phone, String card) {
        Host.type(a, "09xxxxxxxx", phone);
        Host.type(a, "مثال: 123456", card);
        Host.click(a, "دخول إلى حسابي");
        // Both conditions are needed: screenName turns to main before the home data finishes
        // loading, and busy stays true until it does. If neither arrives before Host.waitFor gives
        // up, the test fails here.
        assertTrue(Host.waitFor(() -> "main".equals(a.screenName) && !a.busy));
    }

    static void settle(MainActivity a) {
        assertTrue(Host.waitFor(() -> !a.busy));
    }

    /**
     * This is an exact match against whole view texts, not a substring search. Texts that only
     * begin with a phrase need showsStart.
     */
    static boolean shows(MainActivity a, String text) {
        return Host.texts(a).contains(text);
    }

    /**
     * The result is the backend's live object, so callers hold the state lock while reading or
     * changing it.
     */
    static JSONObject subscriber(String card) {
        return BackendServer.state().subscriber(card);
    }

    @Test
    public void homeShowsTheCardBannersWalletTilesAndRefreshes() throws Exception {
        MainActivity a = login(PHONE, CARD);
        List<String> texts = Host.texts(a);
        for (String t : new String[]{"أهلًا، أحمد علي المبروك", "● فعّال", "123456", "الباقة: الباقة الشهرية",
                "40.00 د.ل", "مباريات اليوم", "الدفع الإلكتروني", "الأبراج والترددات", "نقاط البيع",
                "فنيو التركيب والصيانة", "إضافة كرت آخر", "الدخول بالبصمة", "تسجيل الخروج"}) {
            assertTrue(t + " in " + texts, texts.contains(t));
        }
        // The banner feed came through the fetch and is kept in prefs.
        assertTrue(Host.waitFor(() -> shows(a, "جدّد اشتراكك إلكترونيًا")));
        // The fetched banner feed is also written to the prefs file banners under the key feed,
        // which is where a restart reads it back from.
        assertTrue(a.getSharedPreferences("banners", 0).getString("feed", "").contains("عروض الباقات"));
        assertFalse(shows(a, "تابع النتائج مباشرة"));
        // One banner text is missing at first and shows only after seven seconds of main-looper
        // time, so the banners page on a timer rather than all at once.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(shows(a, "تابع النتائج مباشرة"));
        // The fixture feed has banners with these titles, and they must never reach the screen.
        assertFalse(shows(a, "عرض منتهٍ") || shows(a, "إعلان موقوف"));
        // Pull to refresh bootstraps again.
        synchronized (BackendServer.state()) {
            // Both changes are made on the server only. The new balance proves that the refresh
            // asked the server again, and the new subtitle shows whether the banners came from the
            // server or from the cache.
            subscriber(CARD).put("balance", "55.00");
            BackendServer.state().banners.get(0).put("subtitle", "ادفع بالبطاقة");
        }
        Banners.banners = null; // as after a restart: the feed is read back from prefs
        pullToRefresh(a);
        // A balance of 55.00 on screen means the refresh ran the bootstrap request again.
        assertTrue(Host.waitFor(() -> shows(a, "55.00 د.ل")));
        // Within 10 minutes the banners come from the cache, after that from the server.
        assertTrue(Host.waitFor(() -> shows(a, "ادفع عبر EzonePay في دقيقة")));
        Banners.lastFetch -= 600_000;
        pullToRefresh(a);
        assertTrue(Host.waitFor(() -> shows(a, "ادفع بالبطاقة")));
        // Tapping the banner starts PaymentActivity. getNextStartedActivity takes that start off
        // the queue.
        Host.click(a, "ادفع بالبطاقة");
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The bottom bar opens each section.
        Host.click(a, "الأعطال");
        assertTrue(Host.waitFor(() -> shows(a, "مركز الأعطال")));
        Host.click(a, "الإشعارات");
        assertTrue(Host.waitFor(() -> shows(a, "عرض جديد")));
        Host.click(a, "الرئيسية");
        assertTrue(Host.waitFor(() -> shows(a, "كروتي")));
        // Unlike the other bottom-bar entries, this one starts a separate activity rather than
        // switching a section.
        Host.click(a, "البث المباشر");
        assertEquals(ChannelsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addAnotherCardOpenAStoredOneAndBackFromAddCard() {
        MainActivity a = login(PHONE, CARD);
        // Adding a card moves the open card into the stored list before showing the login form.
        Host.click(a, "إضافة كرت آخر");
        assertTrue(shows(a, "إضافة كرت"));
        typeLogin(a, "0923456789", "234567");
        assertTrue(shows(a, "أهلًا، سالم محمد الورفلي"));
        assertTrue(shows(a, "كرت رقم 123456"));
        Host.click(a, "فتح");
        // Opening a stored card swaps it with the one currently open, so after the swap the list
        // holds only the second card.
        assertTrue(Host.waitFor(() -> shows(a, "أهلًا، أحمد علي المبروك") && !a.busy));
        // The card that was open went back to the list, the opened one left it.
        assertTrue(shows(a, "كرت رقم 234567"));
        assertFalse(shows(a, "كرت رقم 123456"));
        // A store that cannot be read for a moment keeps the stored cards.
        java.security.Security.removeProvider("AndroidKeyStore");
        try {
            Host.click(a, "فتح");
            assertTrue(shows(a, "تعذر فتح الكرت."));
        } finally {
            // The provider goes back in even if an assertion fails, so the back-navigation steps
            // below and later tests still have a keystore.
            keystore.AndroidKeyStoreProvider.install();
        }
        assertEquals(1, app.ui.ApiClient.loadAccounts(a).length());
        Host.click(a, "إضافة كرت آخر");
        // Going back from the add-card form returns to the open card and leaves the stored list
        // unchanged.
        a.onBackPressed();
        assertTrue(Host.waitFor(() -> shows(a, "أهلًا، أحمد علي المبروك") && !a.busy));
        assertTrue(shows(a, "كرت رقم 234567"));
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheNextCardThenWelcome() {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "إضافة كرت آخر");
        typeLogin(a, "0923456789", "234567");
        // The token is captured before logout, because afterwards the session holds the token of
        // the next card.
        String token = a.session.getToken();
        Host.click(a, "تسجيل الخروج");
        Host.click(a, "خروج");
        // With a card stored, logging out opens that card instead of the welcome screen. The
        // backend marks the old session as revoked with the reason logout.
        assertTrue(Host.waitFor(() -> shows(a, "أهلًا، أحمد علي المبروك") && !a.busy));
        assertTrue(Host.waitFor(() -> {
            synchronized (BackendServer.state()) {
                return "logout".equals(BackendServer.state().sessions.get(token).optString("revoked"));
            }
        }));
        assertFalse(shows(a, "كرت رقم 234567"));
        Host.click(a, "تسجيل الخروج");
        Host.click(a, "خروج");
        // When no card is left, logout ends on the welcome screen with no token kept.
        assertTrue(Host.waitFor(() -> shows(a, "دخول المشترك")));
        assertNull(a.session.getToken());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks exactly one start.
     * The one-element array carries that intent out of the lambda. The assertion message is the
     * whole intent, and an intent without a component compares as null so that the test fails
     * instead of throwing.
     */
    static Intent started(MainActivity a, Class<?> type) {
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(String.valueOf(next[0]), type.getName(), next[0].getComponent() == null ? null : next[0].getComponent().getClassName());
        return next[0];
    }

    static String serverExpiry() throws Exception {
        synchronized (BackendServer.state()) {
            // The server's expiry is formatted through the app's own date formatter, so it
            // compares equal to the text that the receipt extra carries.
            return app.ui.ThemeLayoutHelper.formatDate(subscriber(CARD).getString("expiresOn"));
        }
    }

    @Test
    public void walletTopUpPackPurchasePendingOperationAndHistory() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "رصيد المحفظة");
        assertTrue(shows(a, "المحفظة والشحن"));
        Host.type(a, "16 رقمًا", "2222333344445555");
        Host.click(a, "شحن الكرت");
        Host.click(a, "تأكيد الشحن");
        // The 50.00 top-up on the starting 40.00 balance gives 90.00. A top-up is not a renewal,
        // so the renewal extra is false.
        Intent receipt = started(a, ReceiptActivity.class);
        assertFalse(receipt.getBooleanExtra("renewal", true));
        assertEquals("50.00 د.ل", receipt.getStringExtra("amount"));
        assertEquals("90.00 د.ل", receipt.getStringExtra("balanceAfter"));
        assertTrue(shows(a, "90.00 د.ل"));

        // The 70.00 pack leaves 20.00, and its receipt carries the new expiry exactly as the
        // server holds it.
        Host.click(a, "باقة 3 أشهر");
        Host.click(a, "شراء وتجديد الآن");
        Host.click(a, "تأكيد الشراء");
        receipt = started(a, ReceiptActivity.class);
        assertTrue(receipt.getBooleanExtra("renewal", false));
        assertEquals("70.00 د.ل", receipt.getStringExtra("amount"));
        assertEquals(serverExpiry(), receipt.getStringExtra("expiry"));
        assertTrue(shows(a, "20.00 د.ل"));

        // The answer is lost: the operation stays pending and blocks new ones until resent.
        BackendServer.loseNextAnswer("redeem", 0);
        Host.type(a, "16 رقمًا", "1111222233334444");
        Host.click(a, "شحن الكرت");
        Host.click(a, "تأكيد الشحن");
        settle(a);
        assertNotNull(a.session.getPayment(1001));
        Host.click(a, "الرئيسية");
        Host.click(a, "رصيد المحفظة");
        assertTrue(shows(a, "عملية تنتظر تأكيد النتيجة"));
        // While a record is pending, the top-up button is hidden and only the follow-up is
        // offered.
        assertFalse(shows(a, "شحن الكرت"));
        Host.click(a, "متابعة نتيجة العملية");
        receipt = started(a, ReceiptActivity.class);
        // The follow-up resends the same operation and clears the record. The server balance is
        // 20.00 plus one 20.00 credit, that is 40.00, so the code counted once.
        assertEquals("20.00 د.ل", receipt.getStringExtra("amount"));
        assertNull(a.session.getPayment(1001));
        synchronized (BackendServer.state()) {
            assertEquals("40.00", subscriber(CARD).getString("balance"));
        }

        // A used code is refused (409): nothing was charged, the record is dropped.
        Host.type(a, "16 رقمًا", "9999888877776666");
        Host.click(a, "شحن الكرت");
        Host.click(a, "تأكيد الشحن");
        settle(a);
        assertTrue(shows(a, "استُخدم رمز الشحن هذا من قبل."));
        assertNull(a.session.getPayment(1001));
        assertTrue(shows(a, "شحن الكرت"));

        // A history row opens its receipt.
        Host.click(a, "شراء باقة");
        receipt = started(a, ReceiptActivity.class);
        assertEquals("70.00 د.ل", receipt.getStringExtra("amount"));
    }

    /** Clicks the view showing this text in the dialog on top (the screen may show it too). */
    static void clickInDialog(MainActivity a, String text) {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // The loop goes from the last shown dialog backwards and skips dismissed ones, so a text
        // that is also on the screen or in an older dialog is matched in the topmost one.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            View view = findText(dialogs.get(i).getWindow().getDecorView(), text);
            if (view == null) continue;
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
            // The condition is already true. This gives the click's posted work a turn through
            // Host.waitFor before returning.
            Host.waitFor(() -> true);
            return;
        }
        throw new AssertionError("no dialog shows " + text + ": " + Host.texts(a));
    }

    static View findText(View root, String text) {
        // The search is depth-first and returns the first TextView whose whole text equals the
        // given one.
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void faultReportAndMyReports() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "الأعطال");
        Host.click(a, "مشكلة في القنوات");
        Host.type(a, "وضح المشكلة ووقت ظهورها", "القنوات الرياضية مشوشة");
        Host.click(a, "إرسال البلاغ");
        settle(a);
        String id;
        synchronized (BackendServer.state()) {
            JSONObject report = subscriber(CARD).getJSONArray("requests").getJSONObject(0);
            // The stored message joins the chosen fault type and the typed text with a dash. The
            // new report is first in the backend's list.
            assertEquals("مشكلة في القنوات — القنوات الرياضية مشوشة", report.getString("message"));
            id = report.getString("id");
        }
        assertTrue(shows(a, "تم تسجيل طلبك رقم " + id));
        Host.click(a, "متابعة بلاغاتي");
        assertTrue(Host.waitFor(() -> shows(a, "بلاغاتي") && shows(a, "#" + id)));
        // Both the new report and an older one that was already followed up appear in the list.
        assertTrue(shows(a, "جديد") && shows(a, "تمت المتابعة"));
    }

    @Test
    public void techniciansSearchCallWhatsAppVisitRequestAndCancel() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "فنيو التركيب والصيانة");
        assertTrue(Host.waitFor(() -> shows(a, "محمود الفني")));
        Host.type(a, "المنطقة أو اسم الفني", "عين زارة");
        // The filter matches the area or the technician's name. Text that matches neither shows
        // the empty-result message.
        assertTrue(shows(a, "لا توجد نتائج") && !shows(a, "محمود الفني"));
        Host.type(a, "المنطقة أو اسم الفني", "سوق");
        Host.click(a, "اتصال");
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0915555555", call.getDataString());
        Host.click(a, "واتساب");
        // The WhatsApp link uses the same number with 218 in place of the leading zero.
        assertEquals("https://wa.me/218915555555", shadowOf(a).getNextStartedActivity().getDataString());

        Host.click(a, "اطلب زيارة هذا الفني  ←");
        // The visit form is prefilled with the phone from the profile.
        assertTrue(shows(a, "0912345678"));
        Host.click(a, "الفني: محمود الفني");
        // The technician is chosen in a dialog. The test picks any available technician first and
        // then goes back to the named one, so the request carries a technician id.
        clickInDialog(a, "أي فني متاح");
        assertTrue(shows(a, "الفني: أي فني متاح"));
        Host.click(a, "الفني: أي فني متاح");
        clickInDialog(a, "محمود الفني — طرابلس — سوق الجمعة");
        Host.click(a, "ضبط إشارة");
        Host.type(a, "المدينة، الحي، أقرب معلم", "طرابلس، سوق الجمعة");
        Host.click(a, "إرسال طلب الزيارة");
        assertTrue(Host.waitFor(() -> shows(a, "طرابلس، سوق الجمعة • أي وقت")));
        synchronized (BackendServer.state()) {
            JSONObject visit = BackendServer.state().visits.get(0);
            // The signal-adjust kind and technician 1 are what was picked in the form. The contact
            // phone is the prefilled one.
            assertEquals("signal", visit.getString("kind"));
            assertEquals(1, visit.getLong("requestedTechnicianId"));
            assertEquals("0912345678", visit.getString("contactPhone"));
        }
        Host.click(a, "إلغاء الطلب");
        // The screen button and the dialog's confirm button share the same text, so the confirm is
        // clicked inside the dialog.
        clickInDialog(a, "إلغاء الطلب");
        assertTrue(Host.waitFor(() -> shows(a, "ملغاة")));
    }

    @Test
    public void notificationsMarkAsRead() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "الإشعارات");
        assertTrue(Host.waitFor(() -> shows(a, "عرض جديد")));
        assertTrue(shows(a, "جديد"));
        Host.click(a, "تحديد كمقروء");
        // Marking as read removes the button but keeps the notification. Only the notification at
        // index 1 gets readAt on the server.
        assertTrue(Host.waitFor(() -> !a.busy && shows(a, "عرض جديد") && !shows(a, "تحديد كمقروء")));
        synchronized (BackendServer.state()) {
            assertTrue(subscriber(CARD).getJSONArray("notifications").getJSONObject(1).has("readAt"));
        }
    }

    /** A phone with a screen lock and an enrolled fingerprint; the prompt waits for the test's finger. */
    static void secureDevice() {
        // The device reports a screen lock and strong biometrics, which the app needs before it
        // offers fingerprint login.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        org.robolectric.shadows.ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    static void touchSensor() {
        // The main looper is advanced 400 ms before the prompt is looked for. The test then waits
        // for a prompt to exist, authenticates it, and resets the shadow so that the next call
        // only sees a new prompt.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(Host.waitFor(() -> org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null));
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        org.robolectric.shadows.ShadowBiometricPrompt.reset();
        Host.waitFor(() -> true);
    }

    @Test
    public void biometricsEnableLoginAndLock() throws Exception {
        secureDevice();
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "تفعيل البصمة");
        touchSensor();
        assertTrue(shows(a, "تم تفعيل الدخول بالبصمة"));
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Enabling fingerprint login creates this key in the Android keystore and adds a
        // subscriber entry to the biometric login prefs.
        assertTrue(keys.containsAlias("lebda.biometric.login.v1.subscriber"));
        assertTrue(app.ui.BiometricLoginStore.getLoginPrefs(a).contains("subscriber"));

        Host.click(a, "تسجيل الخروج");
        Host.click(a, "خروج");
        Host.click(a, "دخول المشترك");
        Host.click(a, "الدخول بالبصمة");
        touchSensor();
        assertTrue(Host.waitFor(() -> shows(a, "أهلًا، أحمد علي المبروك") && !a.busy));

        // Back from the background, the lock shows; and so on the next start.
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(shows(a, "نجمة مقفلة"));
        touchSensor();
        assertFalse(shows(a, "نجمة مقفلة"));
        controller.pause().stop();
        // A new launch after stopping stands for the next start. The lock shows and the cards stay
        // hidden until the finger is accepted.
        MainActivity b = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(Host.waitFor(() -> shows(b, "نجمة مقفلة")));
        assertFalse(shows(b, "كروتي"));
        touchSensor();
        assertTrue(Host.waitFor(() -> shows(b, "أهلًا، أحمد علي المبروك") && !shows(b, "نجمة مقفلة")));
        // The home row turns it off and on again.
        assertTrue(shows(b, "مفعّل"));
        Host.click(b, "الدخول بالبصمة");
        // Turning fingerprint login off removes the prefs entry. Turning it on again needs a new
        // touch.
        Host.click(b, "إيقاف");
        assertTrue(shows(b, "متوقف"));
        assertFalse(app.ui.BiometricLoginStore.getLoginPrefs(b).contains("subscriber"));
        Host.click(b, "الدخول بالبصمة");
        touchSensor();
        assertTrue(shows(b, "مفعّل"));
    }

    @Test
    public void pushExtrasOpenNotificationsPaymentAStoredCardAndTheDealer() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "إضافة كرت آخر");
        typeLogin(a, "0923456789", "234567");
        // A notification for the stored card 123456 switches to it and opens the notifications.
        MainActivity b = launch(new Intent().putExtra("openNotifications", true).putExtra("subscriberId", "1001"));
        assertTrue(Host.waitFor(() -> shows(b, "مركز الإشعارات") && shows(b, "عرض جديد")));
        assertEquals(1001, b.subscriberId());
        // Tapped in the tray, a message's data come as extras: payment wins over notifications.
        MainActivity c = launch(new Intent().putExtra("kind", "expiry").putExtra("notificationId", "7"));
        started(c, PaymentActivity.class);
        assertTrue(shows(c, "كروتي"));
        // A dealer's push opens the dealer screen at the top-up when a dealer is logged in.
        String token = app.ui.ApiClient.postJson("login", new JSONObject().put("username", "dealer1").put("password", "pass1234"), null).getString("token");
        new app.ui.EncryptedSessionStore(c, "dealer_session", "lebda.dealer.session.v1").saveToken(token);
        MainActivity d = launch(new Intent().putExtra("kind", "low_balance"));
        assertTrue(started(d, DealerActivity.class).getBooleanExtra("openTopUp", false));
    }

    /** The card is logged in on another device, through the backend's API. */
    static void loginElsewhere(String phone, String card) throws Exception {
        // A new login for the same card under another device name replaces the session this app
        // holds.
        app.ui.ApiUtils.callApi("login", new JSONObject().put("phone", phone).put("cardNo", card).put("deviceName", "other"), null);
    }

    static boolean showsStart(MainActivity a, String start) {
        // This is a prefix match, for messages that the server's text continues.
        for (String t : Host.texts(a)) if (t.startsWith(start)) return true;
        return false;
    }

    @Test
    public void sessionReplacedElsewhereAndExpired() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "إضافة كرت آخر");
        typeLogin(a, "0923456789", "234567");
        // With another card stored, the app moves to it and tells why.
        loginElsewhere("0923456789", "234567");
        Host.click(a, "الإشعارات");
        assertTrue(Host.waitFor(() -> shows(a, "أهلًا، أحمد علي المبروك") && !a.busy));
        assertTrue(shows(a, "تم فتح أحد كروتك من جهاز آخر، فأُغلق هنا. يمكنك إضافته من جديد."));
        // The last card: the login screen, with the reason.
        loginElsewhere(PHONE, CARD);
        Host.click(a, "الإشعارات");
        assertTrue(Host.waitFor(() -> "login".equals(a.screenName) && showsStart(a, "تم فتح حسابك من جهاز آخر.")));
        assertNull(a.session.getToken());
        // A session that simply ended: the login screen and the server's message.
        typeLogin(a, PHONE, CARD);
        synchronized (BackendServer.state()) {
            // Removing the session on the server, without a replacing login, gives the generic
            // sign-in-again message.
            BackendServer.state().sessions.remove(a.session.getToken());
        }
        Host.click(a, "الإشعارات");
        assertTrue(Host.waitFor(() -> "login".equals(a.screenName) && shows(a, "سجّل الدخول من جديد.")));
        assertNull(a.session.getToken());
    }

    /** The refresh gesture on the home page: the layout's listener, as its drag would call it. */
    static void pullToRefresh(MainActivity a) throws Exception {
        SwipeRefreshLayout refresh = find(a.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly instead of simulating a drag. The helper therefore depends on that field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first and returns the first view of the type, including the root
        // itself.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
