/*
 * Runs DealerActivity's screens end to end against the backend state held in server, through
 * helpers that find views by shown text or content description. tap and confirm click a view, idle
 * the main looper and poll until d.busy is false, so each step's request has answered before the
 * next assertion. Tests cover login and session expiry, card lookup and renewal, and an unanswered
 * operation recovered with its saved request key. They also cover adding subscribers, technicians,
 * visits, transfers, card replacement, refunds, credit requests, top-up, logout, input
 * normalising, scanning and the back stack.
 */
package ly.lsat.subscriber;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;
import backend.State;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The dealer jobs from DealerActivity, on the backend stand-in's seeded data. */
@RunWith(RobolectricTestRunner.class)
public class DealerActivityTest {
    /**
     * The activity under test, set by signIn or by the login test itself; every helper below acts
     * on it.
     */
    private DealerActivity d;
    /**
     * Backend state that the tests seed and check; changes made here show at the app's next
     * request, as the balance refresh checks demonstrate.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = BackendServer.state();
    }

    /**
     * An empty form gives the missing-fields error, and a wrong password gives the credentials
     * error. The eye button toggles the input type. After login, a session older than
     * State.DEALER_SESSION_MS sends the next balance refresh back to login with the token cleared.
     */
    @Test
    public void loginFromWelcomeHomeRefreshAndExpiredSession() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName("ly.lsat.subscriber", MainActivity.class.getName()))
                .setup().get();
        Host.click(main, "دخول الموزع");
        d = Robolectric.buildActivity(DealerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap("دخول الموزع");
        assertTrue(shows("أدخل اسم المستخدم وكلمة المرور."));
        Host.type(d, "username", "dealer2");
        EditText password = Host.type(d, "••••••••", "wrong");
        tap("دخول الموزع");
        assertTrue(shows("اسم المستخدم أو كلمة المرور غير صحيحة."));
        tapDescribed("إظهار كلمة المرور");
        // Masking with TYPE_MASK_VARIATION compares only the variation bits and ignores the text
        // class bits.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        tapDescribed("إخفاء كلمة المرور");
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        Host.type(d, "••••••••", "pass5678");
        tap("دخول الموزع");
        assertTrue(Host.waitFor(() -> shows("ملخص اليوم")));
        // dealer2's home shows its shop name, a 35.00 balance, 0 operations, lookup and credit
        // request.
        assertTrue(shows("محل الفجر") && shows("35.00 د.ل") && shows("0 عملية") && shows("بحث وتجديد سريع") && shows("طلب رصيد"));
        // dealer2 may neither add subscribers nor transfer balance.
        assertFalse(shows("إضافة مشترك جديد") || shows("تحويل رصيد"));
        // The new balance is only set on the server; it shows only after the refresh button
        // fetches it.
        server.dealer("dealer2").put("balance", "80.00");
        tapDescribed("تحديث الرصيد");
        assertTrue(shows("80.00 د.ل"));
        // Moves the server clock 1 s past the session lifetime, so the next refresh finds the
        // session expired.
        server.advanceClock(State.DEALER_SESSION_MS + 1000);
        tapDescribed("تحديث الرصيد");
        assertEquals("login", d.currentScreen);
        assertTrue(shows("بوابة الموزع"));
        assertNull(d.session.getToken());
    }

    /**
     * The flow is: a phone lookup lists two cards; a phone with one card opens it directly; an
     * unlisted card is refused; a scan fills the card field; a monthly renewal charges 21.00,
     * extends expiry by 30 days and opens the receipt.
     */
    @Test
    public void findByPhoneAndNumberScanAndRenewToReceipt() throws Exception {
        signIn("dealer1", "pass1234");
        tap("بحث وتجديد سريع");
        // The phone is typed in Arabic-Indic digits and must be looked up as 0912345678.
        Host.type(d, "09xxxxxxxx", "٠٩١٢٣٤٥٦٧٨");
        tap("بحث برقم الهاتف");
        assertTrue(shows("2 كروت مسجّلة على نفس الهاتف") && shows("كرت 345678 • ينتهي " + server.subscriber("345678").getString("expiresOn")));
        tap("أحمد علي المبروك");
        assertTrue(shows("الكرت 123456"));
        tap("بحث آخر");
        Host.type(d, "09xxxxxxxx", "0923456789");
        tap("بحث برقم الهاتف");
        // This phone is expected to go straight to its card, with no list.
        assertTrue(shows("الكرت 234567"));
        tap("بحث آخر");
        Host.type(d, "مثال: 123456", "777777");
        tap("عرض بيانات الكرت");
        assertTrue(shows("الكرت 777777 غير مسجل في مجموعتك."));
        scan("بطاقة المشترك\nرقم الكرت ١٢٣٤٥٦\nهاتف 0912345678");
        // The recognised text holds a card number in Arabic-Indic digits and a phone; only the
        // card number is taken, with a prompt to check it.
        assertTrue(Host.waitFor(() -> shows("قرينا الرقم 123456. تأكد منه قبل المتابعة.")));
        assertEquals("123456", d.cardField.text());
        tap("عرض بيانات الكرت");
        String expiry = server.subscriber("123456").getString("expiresOn");
        tap("الباقة الشهرية");
        tap("معاينة التكلفة والتاريخ");
        // Costs the dealer 21.00, against a sale price of 25.00 shown beside it.
        assertTrue(shows("تأكيد التجديد") && shows("21.00 د.ل") && shows("سعر البيع: 25.00 د.ل"));
        tap("تأكيد الخصم والتجديد");
        confirm("تجديد الآن");
        Intent receipt = shadowOf(d).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("123456", receipt.getStringExtra("card"));
        // Expiry moves 30 days from the stored date read before renewing.
        assertEquals(java.time.LocalDate.parse(expiry).plusDays(30).toString(), server.subscriber("123456").getString("expiresOn"));
        // The 500.00 starting balance minus the 21.00 cost.
        assertEquals("479.00", server.dealer("dealer1").getString("balance"));
        assertTrue(Host.waitFor(() -> shows("479.00 د.ل") && shows("1 عملية")));
        // No operation stays saved under 501 once the renewal has been confirmed.
        assertNull(d.session.getPayment(501));
    }

    /**
     * loseNextAnswer lets the server apply the renewal but drops its reply. The app keeps the
     * operation saved and hides new-operation buttons until the result is checked with the same
     * requestKey.
     */
    @Test
    public void savedOperationBlocksNewOnesUntilVerifiedWithTheSameKey() throws Exception {
        signIn("dealer1", "pass1234");
        quoteRenewal("345678");
        BackendServer.loseNextAnswer("renew", 0);
        confirm("تجديد الآن");
        assertTrue(shows("عملية تنتظر تأكيد النتيجة") && shows("الكرت 345678 — راجع نفس العملية قبل بدء عملية جديدة."));
        assertFalse(shows("بحث وتجديد سريع") || shows("إضافة مشترك جديد"));
        // The balance already shows the charge, proving the server applied the renewal whose
        // answer was lost.
        assertEquals("479.00", server.dealer("dealer1").getString("balance"));
        tap("التحقق من نتيجة العملية");
        // The same requestKey gets the first answer: a receipt, and no second charge.
        assertEquals("345678", shadowOf(d).getNextStartedActivity().getStringExtra("card"));
        // Still 479.00: the check gets the first answer back and does not charge twice.
        assertEquals("479.00", server.dealer("dealer1").getString("balance"));
        assertTrue(Host.waitFor(() -> shows("بحث وتجديد سريع")));
        assertNull(d.session.getPayment(501));
        // A refusal marked safeToDiscard (the quote expired) drops the saved operation.
        quoteRenewal("123456");
        // Moving the clock by exactly QUOTE_MS is enough for the quote to count as expired when
        // confirmed.
        server.advanceClock(State.QUOTE_MS);
        confirm("تجديد الآن");
        assertTrue(shows("انتهت صلاحية التسعيرة (5 دقائق)، اطلب تسعيرة جديدة.") && shows("بحث وتجديد سريع"));
        assertNull(d.session.getPayment(501));
        // Another dealer's record is never sent.
        d.session.savePayment(501, new JSONObject().put("action", "renew").put("userId", 502).put("card", "234567")
                .put("payload", new JSONObject().put("requestKey", DealerActivity.newRequestId()).put("confirmation", "x")));
        tapDescribed("تحديث الرصيد");
        tap("التحقق من نتيجة العملية");
        assertTrue(shows("العملية تخص حسابًا آخر.") && !d.busy);
    }

    /**
     * Checks run in order: the name needs at least two words (a digit does not count), the card
     * and its confirmation must match, the phone needs 10 digits starting with 0, then a tower and
     * a package are needed. Repeated spaces in the name collapse in the summary.
     */
    @Test
    public void addSubscriberChecksTheFormThenActivates() throws Exception {
        signIn("dealer1", "pass1234");
        tap("إضافة مشترك جديد");
        Host.type(d, "الاسم الكامل", "خالد 7");
        tap("معاينة التفعيل");
        assertTrue(shows("أدخل اسم المشترك ولقبه على الأقل."));
        Host.type(d, "الاسم الكامل", "خالد   عمر");
        Host.type(d, "000000", "111222");
        Host.type(d, "أعد كتابة رقم الكرت", "111223");
        tap("معاينة التفعيل");
        assertTrue(shows("رقم الكرت وتأكيده غير متطابقين. راجعهما قبل المتابعة."));
        // The confirmation in Arabic-Indic digits now matches 111222.
        Host.type(d, "أعد كتابة رقم الكرت", "١١١٢٢٢");
        Host.type(d, "09xxxxxxxx", "091333444");
        tap("معاينة التفعيل");
        assertTrue(shows("رقم الهاتف إجباري، ويجب أن يتكون من 10 أرقام تبدأ بصفر."));
        Host.type(d, "09xxxxxxxx", "0913334444");
        tap("معاينة التفعيل");
        assertTrue(shows("اختر البرج وباقة التفعيل."));
        tap("اختر البرج");
        tap("برج تاجوراء");
        tap("اختر باقة التفعيل");
        tap("الباقة الشهرية — 30 يوم — 21.00 د.ل");
        tap("معاينة التفعيل");
        assertTrue(shows("تأكيد إضافة المشترك") && shows("خالد عمر · 111222") && shows("البرج: برج تاجوراء"));
        tap("تأكيد الخصم والتفعيل");
        confirm("تفعيل الآن");
        Intent receipt = shadowOf(d).getNextStartedActivity();
        assertTrue(receipt.getBooleanExtra("activation", false));
        assertEquals("111222", receipt.getStringExtra("card"));
        JSONObject added = server.subscriber("111222");
        assertEquals("0913334444", added.getString("phone"));
        // towerId 2 is the tower picked from the list above.
        assertEquals(2, added.getInt("towerId"));
        // Activation is charged 21.00, the same as a renewal: 500.00 to 479.00.
        assertEquals("479.00", server.dealer("dealer1").getString("balance"));
    }

    @Test
    public void history() throws Exception {
        signIn("dealer1", "pass1234");
        tap("آخر العمليات");
        JSONObject op = server.ops.get(0);
        assertTrue(shows("سالم محمد الورفلي") && shows("−21.00 د.ل") && shows("تجديد · 234567")
                && shows(op.getString("date") + " · " + op.getString("ref")));
    }

    /**
     * A 4-digit phone is refused; a valid one adds the technician and the count goes from 2 to 3.
     * Editing, pausing, resuming and deleting then change the server's record, and deleting
     * removes it.
     */
    @Test
    public void techniciansAddEditPauseResumeDelete() throws Exception {
        signIn("dealer1", "pass1234");
        tap("الفنيون");
        tap("إضافة فني");
        Host.type(d, "الاسم الكامل", "سامي الفني");
        Host.type(d, "09xxxxxxxx", "0917");
        Host.type(d, "المدينة، الحي، أقرب معلم", "جنزور");
        tap("إضافة الفني");
        assertTrue(shows("اكتب رقم هاتف صحيح، مثال: 0912345678"));
        Host.type(d, "09xxxxxxxx", "0917778888");
        tap("إضافة الفني");
        assertTrue(shows("فنيوك (3)") && shows("0917778888 • جنزور"));
        tap("سامي الفني");
        Host.type(d, "المدينة، الحي، أقرب معلم", "جنزور الشرقية");
        tap("حفظ التعديلات");
        assertTrue(shows("0917778888 • جنزور الشرقية"));
        tap("سامي الفني");
        tap("إيقاف الفني مؤقتًا");
        // active is read from the server list, so the pause must have reached the backend.
        assertFalse(technician("سامي الفني").getBoolean("active"));
        tap("سامي الفني");
        tap("إعادة تفعيل الفني");
        assertTrue(technician("سامي الفني").getBoolean("active"));
        tap("سامي الفني");
        tap("حذف الفني");
        confirm("حذف");
        assertTrue(shows("تم حذف الفني.") && shows("فنيوك (2)") && !shows("سامي الفني"));
        assertNull(technician("سامي الفني"));
    }

    @Test
    public void visitRequestsAssignOnTheWayDoneAndCancelWithANote() throws Exception {
        // Adds a copy with id 9001 as a second request. tap picks the last matching view, and the
        // test expects the first three manage taps to reach the copy (visits.get(1)). Once the
        // copy is done, the last manage tap reaches the original.
        server.visits.add(new JSONObject(server.visits.get(0).toString()).put("id", 9001));
        signIn("dealer1", "pass1234");
        tap("طلبات الزيارة");
        tap("إدارة الطلب");
        tap("تعيين الفني وإبلاغ المشترك");
        // Assigning with no technician chosen is refused before any request.
        assertTrue(shows("اختر الفني أولًا."));
        tap("اختر الفني");
        tap("محمود الفني");
        tap("تعيين الفني وإبلاغ المشترك");
        assertTrue(shows("تم تعيين فني") && shows("الفني: محمود الفني"));
        tap("إدارة الطلب");
        tap("الفني في الطريق");
        assertTrue(shows("الفني في الطريق"));
        tap("إدارة الطلب");
        tap("تمت الزيارة");
        assertEquals("done", server.visits.get(1).getString("status"));
        tap("إدارة الطلب");
        Host.type(d, "مثال: الفني يصل بعد العصر", "المشترك سافر");
        tap("إلغاء الطلب");
        confirm("إلغاء الطلب");
        assertEquals("cancelled", server.visits.get(0).getString("status"));
        assertEquals("المشترك سافر", server.visits.get(0).getString("dealerNote"));
        assertFalse(shows("إدارة الطلب"));
    }

    @Test
    public void transferBalance() throws Exception {
        signIn("dealer1", "pass1234");
        tap("تحويل رصيد");
        tap("اختر الموزع المستلم");
        tap("محل الفجر");
        Host.type(d, "0.00", "15.50");
        tap("تأكيد التحويل");
        assertTrue(shows("تحويل 15.50 د.ل إلى محل الفجر؟ يُخصم من رصيدك فوراً."));
        confirm("تحويل");
        assertTrue(shows("تم تحويل 15.50 د.ل إلى محل الفجر.") && "home".equals(d.currentScreen));
        assertEquals("484.50", server.dealer("dealer1").getString("balance"));
        assertEquals("50.50", server.dealer("dealer2").getString("balance"));
        tapDescribed("تحديث الرصيد");
        assertTrue(shows("484.50 د.ل"));
    }

    @Test
    public void aRefusedTransferCorrectedOnTheSameFormGoesThroughOnce() throws Exception {
        signIn("dealer1", "pass1234");
        tap("تحويل رصيد");
        tap("اختر الموزع المستلم");
        tap("محل الفجر");
        Host.type(d, "0.00", "5000");
        tap("تأكيد التحويل");
        confirm("تحويل");
        assertTrue(shows("رصيدك لا يكفي للتحويل."));
        assertEquals("500.00", server.dealer("dealer1").getString("balance"));
        Host.type(d, "0.00", "45.25");
        tap("تأكيد التحويل");
        confirm("تحويل");
        assertTrue(shows("تم تحويل 45.25 د.ل إلى محل الفجر."));
        assertEquals("454.75", server.dealer("dealer1").getString("balance"));
        assertEquals("80.25", server.dealer("dealer2").getString("balance"));
    }

    @Test
    public void replaceCard() throws Exception {
        signIn("dealer1", "pass1234");
        tap("بدل فاقد أو استبدال كرت");
        // The first input, the card being replaced, is set directly rather than found by hint.
        inputs().get(0).setText("345678");
        Host.type(d, "000000", "999888");
        // The confirmation is typed in Arabic-Indic digits and must match 999888.
        Host.type(d, "أعد كتابته", "٩٩٩٨٨٨");
        Host.type(d, "مثال: بدل فاقد", "ضاع الكرت");
        tap("معاينة الاستبدال");
        confirm("استبدال");
        assertTrue(shows("تم نقل الاشتراك من الكرت 345678 إلى 999888."));
        assertNull(server.subscriber("345678"));
        // The record under the new card keeps id 1003, so the subscription moved instead of a new
        // subscriber being made.
        assertEquals(1003, server.subscriber("999888").getLong("id"));
    }

    @Test
    public void refundTodaysRenewal() throws Exception {
        // Puts a renewal stamped now for card 123456 at the front; the seeded 234567 renewal is
        // checked below as not offered.
        JSONObject renewal = new JSONObject(server.ops.get(0).toString()).put("id", 9001).put("date", server.stamp())
                .put("card", "123456").put("party", "أحمد علي المبروك");
        server.ops.add(0, renewal);
        String expiry = server.subscriber("123456").getString("expiresOn");
        signIn("dealer1", "pass1234");
        tap("إرجاع تجديد اليوم");
        assertFalse(shows("سالم محمد الورفلي · 234567"));
        tap("أحمد علي المبروك · 123456");
        tap("إرجاع التجديد");
        // A refund without a reason is refused.
        assertTrue(shows("اكتب سبب الإرجاع."));
        Host.type(d, "مثال: دفع الزبون بالخطأ", "دفع بالخطأ");
        tap("إرجاع التجديد");
        confirm("إرجاع");
        assertTrue(shows("تم إرجاع التجديد واسترداد 21.00 د.ل إلى رصيدك."));
        // 500.00 + 21.00 = 521.00, and the expiry goes back 30 days.
        assertEquals("521.00", server.dealer("dealer1").getString("balance"));
        assertEquals(java.time.LocalDate.parse(expiry).minusDays(30).toString(), server.subscriber("123456").getString("expiresOn"));
        // Once refunded, nothing is left to refund today.
        tap("إرجاع تجديد اليوم");
        assertTrue(shows("لا توجد تجديدات قابلة للإرجاع اليوم."));
    }

    @Test
    public void creditRequests() throws Exception {
        signIn("dealer1", "pass1234");
        tap("طلب رصيد");
        // The seeded 300.00 request is listed as charged.
        assertTrue(shows("300.00 د.ل • C-4410") && shows("تم الشحن"));
        tap("طريقة السداد: نقداً");
        tap("تحويل بنكي");
        Host.type(d, "0.00", "200");
        Host.type(d, "YYYY-MM-DD", "2026-12-30");
        tap("إرسال الطلب");
        // The new request is expected as the first entry of the dealer's credits on the server,
        // paid by bank transfer.
        JSONObject sent = server.dealer("dealer1").getJSONArray("credits").getJSONObject(0);
        assertEquals("bank", sent.getString("method"));
        assertTrue(shows("تم إرسال طلب الرصيد " + sent.getString("ref") + " وسيُراجع قريبًا."));
        // Polls until the list shows the new request by its ref with the new status.
        assertTrue(Host.waitFor(() -> shows("200.00 د.ل • " + sent.optString("ref")) && shows("جديد")));
    }

    @Test
    public void rechargeOpensDealerPaymentFromHomeAndFromPush() throws Exception {
        signIn("dealer1", "pass1234");
        tap("شحن رصيدي بالدفع الإلكتروني");
        Intent payment = shadowOf(d).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("dealer", false));
        // Built after signIn, so the stored session lets the openTopUp extra open the dealer
        // payment screen by itself.
        DealerActivity push = Robolectric.buildActivity(DealerActivity.class,
                new Intent().putExtra("openTopUp", true)).setup().get();
        assertTrue(Host.waitFor(() -> shadowOf(push).peekNextStartedActivity() != null));
        assertTrue(shadowOf(push).getNextStartedActivity().getBooleanExtra("dealer", false));
    }

    @Test
    public void logout() throws Exception {
        signIn("dealer1", "pass1234");
        tap("تسجيل خروج الموزع");
        confirm("خروج");
        assertEquals("login", d.currentScreen);
        assertNull(d.session.getToken());
        // Polls until every server session is revoked by logout, as that call may land after the
        // screen has switched.
        assertTrue(Host.waitFor(() -> server.sessions.values().stream().allMatch(s -> "logout".equals(s.optString("revoked")))));
    }

    @Test
    public void normalizesDigitsCodesAndMakesRequestIds() throws Exception {
        assertEquals("0912345678", DealerActivity.normalizeDigits("٠٩١٢٣٤٥٦٧٨"));
        assertEquals("000042", DealerActivity.normalizeCode(" ٤٢ "));
        assertEquals("123456", DealerActivity.normalizeCode("123456"));
        assertEquals("", DealerActivity.normalizeCode("1234567"));
        assertEquals("", DealerActivity.normalizeCode("000"));
        assertEquals("", DealerActivity.normalizeCode("12a4"));
        String id = DealerActivity.newRequestId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertNotEquals(id, DealerActivity.newRequestId());
    }

    @Test
    public void picksTheCardNumberFromRecognisedText() throws Exception {
        signIn("dealer1", "pass1234");
        tap("بحث وتجديد سريع");
        // A phone, a 5-digit number and a 7-digit number give no card number.
        scan("0912345678 12345\n1234567");
        assertTrue(Host.waitFor(() -> shows("ما لقيناش رقم كرت في الصورة. اكتب الرقم باليد.")));
        assertEquals("", d.cardField.text());
        // Two distinct 6-digit numbers, one repeated, are each offered once, in order of first
        // appearance.
        scan("123456 / ٦٥٤٣٢١ / 123456");
        assertTrue(Host.waitFor(() -> shows("اختر رقم الكرت")));
        List<String> offered = new ArrayList<>();
        // Collects every TextView in the chooser, title and back included, in tree order.
        for (View v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView) offered.add(((TextView) v).getText().toString());
        }
        assertEquals(List.of("اختر رقم الكرت", "123456", "654321", "رجوع"), offered);
        confirm("654321");
        assertEquals("654321", d.cardField.text());
    }

    @Test
    public void backRoutes() throws Exception {
        signIn("dealer1", "pass1234");
        tap("بحث وتجديد سريع");
        d.busy = true;
        d.onBackPressed();
        assertEquals("search", d.currentScreen);
        d.busy = false;
        d.onBackPressed();
        assertEquals("home", d.currentScreen);
        tap("الفنيون");
        tap("إضافة فني");
        // Back from the form reloads the list from the server.
        server.technicians.remove(1);
        back();
        assertEquals("technicians", d.currentScreen);
        assertTrue(shows("محمود الفني") && !shows("علي الصغير"));
        back();
        tap("طلبات الزيارة");
        tap("إدارة الطلب");
        back();
        assertEquals("visits", d.currentScreen);
        back();
        assertEquals("home", d.currentScreen);
        back();
        assertTrue(d.isFinishing());
    }

    private void signIn(String user, String password) {
        // Builds a fresh DealerActivity for each call and logs in through its form, waiting for
        // the home summary.
        d = Robolectric.buildActivity(DealerActivity.class).setup().get();
        Host.type(d, "username", user);
        Host.type(d, "••••••••", password);
        tap("دخول الموزع");
        assertTrue(Host.waitFor(() -> shows("ملخص اليوم")));
    }

    /**
     * Stops at the final confirmation dialog; the caller arranges the server's behaviour, then
     * presses its button with confirm.
     */
    private void quoteRenewal(String card) {
        tap("بحث وتجديد سريع");
        Host.type(d, "مثال: 123456", card);
        tap("عرض بيانات الكرت");
        tap("الباقة الشهرية");
        tap("معاينة التكلفة والتاريخ");
        tap("تأكيد الخصم والتجديد");
    }

    /** Plays the device's document scanner: a page image whose recognised text travels beside it. */
    private void scan(String text) throws Exception {
        tap("قراءة الرقم بالكاميرا");
        // Taking the started intent also removes it from the queue, so later checks see only newer
        // intents.
        ShadowActivity.IntentForResult request = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(DealerActivity.SCAN_REQUEST_CODE, request.requestCode);
        File page = File.createTempFile("page", ".jpg", d.getCacheDir());
        // A four-byte file serves as the page image, and the recognised text goes in a file of the
        // same name with .txt added.
        Files.write(page.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
        Files.write(Paths.get(page + ".txt"), text.getBytes(UTF_8));
        ArrayList<Uri> pages = new ArrayList<>(List.of(Uri.fromFile(page)));
        // Returns RESULT_OK with the page URI list under the scanner's page-images extra, on the
        // request's own intent.
        shadowOf(d).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(GmsDocumentScanningResult.EXTRA_PAGE_IMAGE_URIS, pages));
    }

    private JSONObject technician(String name) {
        // First server technician with that name, or null if none.
        return server.technicians.stream().filter(t -> name.equals(t.optString("name"))).findFirst().orElse(null);
    }

    private boolean shows(String text) {
        return Host.find(d, text) != null;
    }

    /** Taps the last view showing this text (a button repeats its page's title), then waits for the server. */
    private void tap(String text) {
        // Waits for the text first, so a view that is still loading can be found.
        Host.waitForText(d, text);
        List<View> views = all(d.getWindow().getDecorView());
        // Showing dialogs are searched after the activity, so a match inside an open dialog beats
        // one on the screen below it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) views.addAll(all(dialog.getWindow().getDecorView()));
        }
        View view = null;
        for (View v : views) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) view = v;
        }
        // Fails with every text on screen, to show what was there instead.
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + Host.texts(d));
        click(view);
    }

    private void tapDescribed(String description) {
        ArrayList<View> found = new ArrayList<>();
        // Takes the first view with that content description; if none matches, get(0) throws
        // IndexOutOfBoundsException.
        d.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(found.get(0));
    }

    /** Taps a button of the dialog on top. */
    private void confirm(String label) {
        // Unlike tap, takes the first match, and only in the most recent dialog.
        for (View v : all(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                click(v);
                return;
            }
        }
        throw new AssertionError("no \"" + label + "\" in the dialog");
    }

    private void back() {
        d.onBackPressed();
        // Waits for any reload that back starts to finish.
        Host.waitFor(() -> !d.busy);
    }

    private void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idles the main looper to run posted work, then polls until busy clears so requests have
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitFor(() -> !d.busy);
    }

    private List<EditText> inputs() {
        List<EditText> inputs = new ArrayList<>();
        for (View v : all(d.getWindow().getDecorView())) if (v instanceof EditText) inputs.add((EditText) v);
        return inputs;
    }

    /**
     * Pre-order list of root and all its descendants; tap depends on this order to take the last
     * match.
     */
    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }
}
