/*
 * Tests the rules under the subscriber features in finer cases than SubscriberJobsTest, reusing
 * its fixture, login and wait helpers, and resetting state through its fresh(). The rules covered
 * are phone normalisation in the visit form, request keys that make repeated fault reports and
 * wallet operations count once, a pending wallet record blocking new operations, banner paging by
 * drag, the card store's id rule, which receipts carry the expiry, and the dropping of requests
 * made while busy or after a card switch. Backend data is read and changed under the lock on
 * BackendServer.state().
 */
package ly.lsat.subscriber;

import static ly.lsat.subscriber.SubscriberJobsTest.CARD;
import static ly.lsat.subscriber.SubscriberJobsTest.PHONE;
import static ly.lsat.subscriber.SubscriberJobsTest.login;
import static ly.lsat.subscriber.SubscriberJobsTest.settle;
import static ly.lsat.subscriber.SubscriberJobsTest.shows;
import static ly.lsat.subscriber.SubscriberJobsTest.started;
import static ly.lsat.subscriber.SubscriberJobsTest.subscriber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import app.async.ActivityTask;
import app.ui.ApiClient;
import app.ui.BannerCarousel;
import app.ui.ResponseCallback;
import app.ui.ServiceException;
import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the subscriber's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberRulesTest {
    @Before
    public void setUp() {
        SubscriberJobsTest.fresh();
    }

    static int reports() throws Exception {
        synchronized (BackendServer.state()) {
            // The fixture already has one report, so a count of 2 means one new report.
            return subscriber(CARD).getJSONArray("requests").length();
        }
    }

    static EditText input(android.view.View root, String hint) {
        // The search is depth-first and returns the first EditText whose hint equals the given
        // one, so its current text can be read.
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return (EditText) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            EditText found = input(((android.view.ViewGroup) root).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void visitFormBringsTheProfilePhoneToTheLocalFormAndChecksTheTypedOne() throws Exception {
        MainActivity a = login(PHONE, CARD);
        // Each pair is a profile phone and the text the form must show. An international prefix or
        // a missing leading zero becomes 0912345678 or 0923456789, while 0812345678 and the
        // eight-digit 91234567 leave the field empty.
        String[][] cases = {{"+218 91-234-5678", "0912345678"}, {"00218923456789", "0923456789"},
                {"912345678", "0912345678"}, {"0812345678", ""}, {"91234567", ""}};
        for (String[] c : cases) {
            synchronized (BackendServer.state()) {
                subscriber(CARD).put("phone", c[0]);
            }
            Host.click(a, "الرئيسية");
            // The server's phone is changed directly, so a refresh is needed before the form can
            // see it.
            SubscriberJobsTest.pullToRefresh(a);
            settle(a);
            Host.click(a, "فنيو التركيب والصيانة");
            settle(a);
            Host.click(a, "طلب زيارة فني");
            assertEquals(c[0], c[1], input(a.getWindow().getDecorView(), "09xxxxxxxx").getText().toString());
        }
        Host.type(a, "المدينة، الحي، أقرب معلم", "طرابلس");
        // Nine digits fail the check on the device itself, so nothing is sent and the activity
        // never turns busy.
        Host.type(a, "09xxxxxxxx", "091234567");
        Host.click(a, "إرسال طلب الزيارة");
        assertFalse(a.busy);
        assertTrue(shows(a, "اكتب رقمًا صحيحًا، مثال: 0912345678"));
        // Spaces and the 00218 prefix are accepted, and the server receives the local form.
        Host.type(a, "09xxxxxxxx", "00218 91 234 5678");
        Host.click(a, "إرسال طلب الزيارة");
        assertTrue(Host.waitFor(() -> shows(a, "طلبات الزيارة")));
        synchronized (BackendServer.state()) {
            assertEquals("0912345678", BackendServer.state().visits.get(0).getString("contactPhone"));
        }
    }

    @Test
    public void faultReportKeepsItsRequestKeyWhileUnchangedAcrossRecreation() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "الأعطال");
        Host.type(a, "وضح المشكلة ووقت ظهورها", "لا توجد إشارة");
        // The server stores the report, but its answer is lost.
        BackendServer.loseNextAnswer("fault-report", 0);
        Host.click(a, "إرسال البلاغ");
        settle(a);
        assertEquals(2, reports());
        // The recreated activity must resend the same text with the same request key. The server
        // then returns the existing report, so the count stays 2 and its id is shown.
        MainActivity b = SubscriberJobsTest.controller.recreate().get();
        assertTrue(Host.waitFor(() -> shows(b, "كروتي") && !b.busy));
        Host.click(b, "الأعطال");
        Host.type(b, "وضح المشكلة ووقت ظهورها", "لا توجد إشارة");
        Host.click(b, "إرسال البلاغ");
        settle(b);
        assertEquals(2, reports());
        synchronized (BackendServer.state()) {
            assertTrue(shows(b, "تم تسجيل طلبك رقم " + subscriber(CARD).getJSONArray("requests").getJSONObject(0).get("id")));
        }
        // Changed text gets a new request key, and a third report is stored.
        Host.type(b, "وضح المشكلة ووقت ظهورها", "لا توجد إشارة منذ أمس");
        Host.click(b, "إرسال البلاغ");
        settle(b);
        assertEquals(3, reports());
    }

    @Test
    public void walletRecordBlocksNewOperationsUntilItsResultIsKnown() throws Exception {
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "رصيد المحفظة");
        // The first code's answer is lost; a second code sends the first one again instead.
        BackendServer.loseNextAnswer("redeem", 0);
        Host.type(a, "16 رقمًا", "1111222233334444");
        Host.click(a, "شحن الكرت");
        Host.click(a, "تأكيد الشحن");
        settle(a);
        JSONObject record = a.session.getPayment(1001);
        assertEquals("1111222233334444", record.getJSONObject("payload").getString("code"));
        // The pending record holds the code and a request key of 32 lowercase hex digits.
        assertTrue(record.getJSONObject("payload").getString("requestKey").matches("[0-9a-f]{32}"));
        Host.type(a, "16 رقمًا", "2222333344445555");
        Host.click(a, "شحن الكرت");
        Host.click(a, "تأكيد الشحن");
        // Submitting a second code resends the pending first one instead. Its 20.00 credit brings
        // the balance from 40.00 to 60.00, and the second code stays unused.
        assertEquals("20.00 د.ل", started(a, ReceiptActivity.class).getStringExtra("amount"));
        synchronized (BackendServer.state()) {
            assertEquals("60.00", subscriber(CARD).getString("balance"));
            assertFalse(BackendServer.state().codes.get(1).has("usedBy"));
        }
        // A server error keeps the record: only the follow-up is offered, and it sends it.
        BackendServer.failNext("buy", 500);
        Host.click(a, "شراء وتجديد الآن");
        Host.click(a, "تأكيد الشراء");
        settle(a);
        assertNotNull(a.session.getPayment(1001));
        assertTrue(shows(a, "عملية تنتظر تأكيد النتيجة") && !shows(a, "شحن الكرت"));
        Host.click(a, "متابعة نتيجة العملية");
        assertTrue(started(a, ReceiptActivity.class).getBooleanExtra("renewal", false));
        assertNull(a.session.getPayment(1001));
        // The follow-up completes the purchase. 60.00 minus the purchase leaves 35.00, and top-ups
        // come back.
        assertTrue(shows(a, "35.00 د.ل") && shows(a, "شحن الكرت"));
    }

    @Test
    public void aDragAcrossABannerWithoutAnActionTurnsThePage() throws Exception {
        // With no action on the banner, a touch on it is not taken as a tap, so the drag is free
        // to page.
        synchronized (BackendServer.state()) { BackendServer.state().banners.get(0).put("action", "none"); }
        MainActivity a = login(PHONE, CARD);
        assertTrue(Host.waitFor(() -> shows(a, "جدّد اشتراكك إلكترونيًا")));
        BannerCarousel carousel = carousel(a.getWindow().getDecorView());
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 90}}) {
            // The 80-pixel horizontal drag from x 10 to x 90 at mid-height moves the carousel from
            // page 0 to page 1.
            carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, event[0], event[1], carousel.getHeight() / 2f, 0));
        }
        assertEquals(1, carousel.currentIndex);
    }

    static BannerCarousel carousel(android.view.View root) {
        if (root instanceof BannerCarousel) return (BannerCarousel) root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            BannerCarousel found = carousel(((android.view.ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void saveCardNeedsAPositiveIdAndKeepsOneEntryPerCard() throws Exception {
        MainActivity a = login(PHONE, CARD);
        JSONObject profile = a.accountData.getJSONObject("profile");
        // A subscriber id of 0 makes saving the open card fail. Adding a card then shows the
        // error, keeps the current session and stores nothing, while saveCard throws.
        profile.put("subscriberId", 0);
        Host.click(a, "إضافة كرت آخر");
        assertTrue(shows(a, "تعذر حفظ الكرت الحالي."));
        assertNotNull(a.session.getToken());
        assertEquals(0, ApiClient.loadAccounts(a).length());
        assertThrows(IllegalArgumentException.class, a::saveCard);
        profile.put("subscriberId", 1001);
        a.saveCard();
        // Saving the same card twice leaves one entry, holding the current token and the card
        // number.
        a.saveCard();
        JSONArray accounts = ApiClient.loadAccounts(a);
        assertEquals(1, accounts.length());
        assertEquals(a.session.getToken(), accounts.getJSONObject(0).getString("token"));
        assertEquals(CARD, accounts.getJSONObject(0).getString("card"));
    }

    @Test
    public void onlyTheFirstNonCreditHistoryRowShowsTheExpiry() throws Exception {
        synchronized (BackendServer.state()) {
            // The history is newest first: a credit, then two purchases.
            subscriber(CARD).put("history", new JSONArray()
                    .put(new JSONObject().put("kind", "credit").put("amount", "30.00").put("createdAt", "2026-01-03").put("reference", "W-3"))
                    .put(new JSONObject().put("kind", "purchase").put("amount", "25.00").put("createdAt", "2026-01-02").put("reference", "W-2"))
                    .put(new JSONObject().put("kind", "purchase").put("amount", "70.00").put("createdAt", "2026-01-01").put("reference", "W-1")));
        }
        MainActivity a = login(PHONE, CARD);
        Host.click(a, "رصيد المحفظة");
        // Credits carry no renewal and no expiry. Amounts are matched exactly, including their
        // sign, the minus being U+2212.
        Host.click(a, "+30.00 د.ل");
        Intent credit = started(a, ReceiptActivity.class);
        assertFalse(credit.getBooleanExtra("renewal", true));
        assertNull(credit.getStringExtra("expiry"));
        Host.click(a, "−25.00 د.ل");
        Intent latest = started(a, ReceiptActivity.class);
        assertEquals("W-2", latest.getStringExtra("reference"));
        // Only the newest purchase, W-2, gets the expiry, formatted as the server holds it. The
        // older W-1 gets none.
        assertEquals(SubscriberJobsTest.serverExpiry(), latest.getStringExtra("expiry"));
        Host.click(a, "−70.00 د.ل");
        assertNull(started(a, ReceiptActivity.class).getStringExtra("expiry"));
    }

    @Test
    public void requestsAreDroppedWhileBusyAndAfterACardSwitch() throws Exception {
        MainActivity a = login(PHONE, CARD);
        List<String> calls = new ArrayList<>();
        a.requestAction("notifications", null, r -> calls.add("first"));
        // The second request comes while the first is in flight and is dropped, so only the first
        // callback runs.
        a.requestAction("visits", null, r -> calls.add("second"));
        // A tap on a tab before the answer (the main looper has not run) changes nothing.
        android.view.View tab = Host.find(a, "الأعطال");
        while (!tab.isClickable()) tab = (android.view.View) tab.getParent();
        tab.performClick();
        // The tab tap is also ignored while busy, so the section stays home.
        assertEquals("home", a.section);
        settle(a);
        assertEquals(List.of("first"), calls);
        // Results that belong to the card open before a switch change nothing.
        ResponseCallback stale = r -> calls.add("stale");
        // busy is set first so that the stale tasks can be seen to leave it untouched.
        a.busy = true;
        // Tasks made for the previous generation, which belongs to the card open before a switch,
        // are ignored. The success callback never runs, and a 401 on bootstrap does not end the
        // current session.
        new ActivityTask(a, a.generation - 1, stale, new JSONObject(), 1).run();
        new ActivityTask(a, a.generation - 1, "bootstrap", new ServiceException(401, "x"), 2).run();
        assertEquals(List.of("first"), calls);
        assertTrue(a.busy);
        assertNotNull(a.session.getToken());
    }
}
