/*
 * Drives the payment screen end to end. Helpers log a subscriber or a dealer in through the real
 * screens, start PaymentActivity from the intent they produce, and wait until it has its bootstrap
 * data. The checkout page is fetched over HTTPS and its pay link is followed by the test itself,
 * and the main looper is then advanced so the app's status poll runs. BackendServer.state() is
 * read to check what the server recorded, and it is edited under its own lock to change prices,
 * phones or answers before a step. The last tests call the static helpers directly with small JSON
 * orders.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.ui.ImageLoader;
import app.ui.ThemeLayoutHelper;
import backend.BackendServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Before
    public void setUp() {
        Host.start();
    }

    /** Logs a subscriber in on the welcome screen and taps the home tile; returns the intent it sends. */
    static Intent subscriberTile(String phone, String card) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(main, "دخول المشترك");
        Host.type(main, "09xxxxxxxx", phone);
        Host.type(main, "مثال: 123456", card);
        Host.click(main, "دخول إلى حسابي");
        Host.click(main, "الدفع الإلكتروني");
        // Returns the intent without starting it, so callers can change server state before
        // PaymentActivity bootstraps from it.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs a dealer in and taps the recharge button; returns the payment screen it starts. */
    static PaymentActivity dealerRecharge(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(main, "دخول الموزع");
        // The intent MainActivity started is used to build the dealer screen, so DealerActivity
        // gets the same extras a real launch would give it.
        DealerActivity dealer = Robolectric.buildActivity(DealerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.type(dealer, "username", user);
        Host.type(dealer, "••••••••", password);
        Host.click(dealer, "دخول الموزع");
        Host.click(dealer, "شحن رصيدي بالدفع الإلكتروني");
        return start(shadowOf(dealer).getNextStartedActivity());
    }

    static PaymentActivity start(Intent intent) {
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // Waits until the bootstrap request has finished; every caller relies on bootstrapData
        // being filled and no request being in flight.
        assertTrue(Host.waitFor(() -> !pay.busy && pay.bootstrapData != null));
        return pay;
    }

    /** What the user does on the checkout page the WebView shows: follows its "ادفع الآن" link. */
    static void payOnCheckoutPage(PaymentActivity pay) throws Exception {
        // The WebView here does not run the page, so the HTML of the last loaded URL is fetched
        // directly and the href of its pay button is taken with a regex.
        Matcher link = Pattern.compile("id=pay class=button href=\"([^\"]+)\"").matcher(get(shadowOf(pay.webView).getLastLoadedUrl()));
        assertTrue(link.find());
        get(link.group(1));
        // The app's status poll runs 8 s after the page opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    static String get(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the body read belongs to the requested URL itself.
        connection.setInstanceFollowRedirects(false);
        // Sends the request before the body is read; getInputStream throws an IOException when the
        // status is an error.
        connection.getResponseCode();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static ReceiptActivity receipt(PaymentActivity pay) {
        Host.click(pay, "عرض الإيصال");
        return Robolectric.buildActivity(ReceiptActivity.class, shadowOf(pay).getNextStartedActivity()).setup().get();
    }

    @Test
    public void subscriberPaysAPackOnTheCheckoutPage() throws Exception {
        Intent tile = subscriberTile("0912345678", "123456");
        // The subscriber's phone is blanked on the server, inside the state's lock, before the
        // payment screen loads its profile, which forces the payer form.
        synchronized (BackendServer.state()) { BackendServer.state().subscriber("123456").put("phone", ""); }
        PaymentActivity pay = start(tile);
        Host.click(pay, "الباقة الشهرية");
        // No usable phone in the profile: the payer details form, checked before anything is sent.
        Host.click(pay, "مراجعة ومتابعة");
        assertNotNull(Host.waitForText(pay, "أكمل الاسم ورقم الهاتف."));
        // The phone is typed in Arabic-Indic digits; the order the server stores holds it as
        // 0912345678.
        Host.type(pay, "09xxxxxxxx", "٠٩١٢٣٤٥٦٧٨");
        Host.click(pay, "مراجعة ومتابعة");
        // The reply to the next create is dropped, so the app sees a failed request even though
        // the server handled it.
        BackendServer.loseNextAnswer("create", 0);
        Host.click(pay, "متابعة");
        // The answer is lost: the saved request is verified, sent again with its requestKey.
        Host.click(pay, "التحقق من الطلب السابق");
        assertTrue(Host.waitFor(() -> pay.webView != null));
        // A single order after the retry shows that verifying the earlier request did not create a
        // second one.
        assertEquals(1, BackendServer.state().orders.size());
        assertEquals("0912345678", BackendServer.state().orders.get(0).getJSONObject("payer").getString("phone"));
        String checkout = shadowOf(pay.webView).getLastLoadedUrl();
        assertTrue(checkout, checkout.startsWith("https://ezonepay.ly/checkout/"));
        // Going back leaves the checkout; reopening the same pending order on the next lines must
        // load the same checkout URL rather than create a new one.
        pay.onBackPressed();
        Host.waitFor(() -> !pay.busy);
        Host.click(pay, "جميع عمليات الدفع");
        Host.click(pay, "باقة 3 أشهر");
        Host.click(pay, "إكمال الدفع");
        assertEquals(checkout, shadowOf(pay.webView).getLastLoadedUrl());
        payOnCheckoutPage(pay);
        assertNotNull(Host.waitForText(pay, "اكتملت العملية"));
        // Formats the stored expiry the same way the app does, so the screen and the receipt can
        // be searched for that exact text.
        String expiry = ThemeLayoutHelper.formatDate(BackendServer.state().subscriber("123456").getString("expiresOn"));
        assertNotNull(Host.find(pay, expiry));
        ReceiptActivity receipt = receipt(pay);
        assertNotNull(Host.find(receipt, "إيصال تجديد اشتراك"));
        assertNotNull(Host.find(receipt, expiry));
    }

    @Test
    public void withoutAProfileThePayerFormAndHomeStillShow() throws Exception {
        PaymentActivity pay = start(subscriberTile("0912345678", "123456"));
        // Removes the profile after bootstrap, so the payer fields have to be filled by hand
        // before a create is sent.
        pay.bootstrapData.remove("profile"); // as a bootstrap reply without a profile leaves it
        Host.click(pay, "الباقة الشهرية");
        Host.type(pay, "الاسم الأول", "أحمد");
        Host.type(pay, "اسم العائلة", "علي");
        Host.type(pay, "09xxxxxxxx", "0912345678");
        Host.click(pay, "مراجعة ومتابعة");
        // The next create gets a 422, and the test expects the screen to come back to the account
        // home rather than stay stuck.
        BackendServer.failNext("create", 422);
        Host.click(pay, "متابعة");
        assertNotNull(Host.waitForText(pay, "حسابك"));
    }

    @Test
    public void aViewKeepsTheCachedImageItWasGivenLast() throws Exception {
        ImageView view = new ImageView(org.robolectric.RuntimeEnvironment.getApplication());
        // The first URL is not in the cache and has to be downloaded; the second is already
        // cached, so its bitmap is available at once.
        String slow = "https://content.example/logos/first.png", cached = "https://content.example/logos/cached.png";
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        synchronized (ImageLoader.cache) { ImageLoader.cache.put(cached, bitmap); }
        ImageLoader.load(view, slow);
        ImageLoader.load(view, cached);
        // Waits until the first download has landed in the cache, which means its late result has
        // been posted to the view.
        assertTrue(Host.waitFor(() -> { synchronized (ImageLoader.cache) { return ImageLoader.cache.containsKey(slow); } }));
        // Runs the posted results on the main thread; the view must still hold the cached bitmap
        // it was given last, not the late download.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void otpAccountPaysWithTheCodeItWasSent() throws Exception {
        PaymentActivity pay = start(subscriberTile("0923456789", "234567"));
        Host.click(pay, "الباقة الشهرية");
        Host.click(pay, "موبي كاش");
        String logo = "https://content.example/logos/mobicash.png";
        assertTrue(Host.waitFor(() -> {
            // Method logos are tagged with their URL; the check passes once the downloaded bitmap
            // has been set.
            ImageView image = pay.getWindow().getDecorView().findViewWithTag(logo);
            return image != null && image.getDrawable() instanceof BitmapDrawable;
        }));
        assertNotNull(Host.find(pay, "0923456789"));
        Host.type(pay, "رقم الهاتف", "0911223344");
        Host.click(pay, "إرسال رمز التأكيد");
        Host.waitForText(pay, "تأكيد الدفع");
        // "12a" is rejected on the device before anything is sent.
        Host.type(pay, "••••••", "12a");
        Host.click(pay, "تأكيد الدفع");
        assertNotNull(Host.find(pay, "أدخل الرمز المكوّن من أرقام فقط."));
        // Reads the code the server stored on the current order, as the user would receive it.
        Host.type(pay, "••••••", BackendServer.state().order(pay.currentOrder.getString("id")).getString("otp"));
        Host.click(pay, "تأكيد الدفع");
        assertNotNull(Host.waitForText(pay, "تم الدفع وتجديد اشتراكك."));
        assertNotNull(Host.find(pay, "اكتملت العملية"));
        // The next review sheet of that method is filled with the number used.
        Host.click(pay, "جميع عمليات الدفع");
        Host.click(pay, "الباقة الشهرية");
        Host.click(pay, "موبي كاش");
        // The number used in the last payment, not the profile's 0923456789, is filled into the
        // next review sheet for that method.
        assertNotNull(Host.find(pay, "0911223344"));
    }

    @Test
    public void dealerRechargesAnAmountAndSeesTheBalanceAfter() throws Exception {
        PaymentActivity pay = dealerRecharge("dealer1", "pass1234");
        Host.click(pay, "شحن رصيد جديد");
        // 12.345 lies inside 1 to 10,000 yet still brings the range message, so amounts with more
        // than two decimals are refused as well.
        Host.type(pay, "0.00", "12.345");
        Host.click(pay, "اختيار طريقة الدفع");
        assertNotNull(Host.find(pay, "أدخل مبلغًا بين 1 و10,000 د.ل."));
        Host.type(pay, "0.00", "150.50");
        Host.click(pay, "اختيار طريقة الدفع");
        Host.click(pay, "ادفع الآن");
        assertTrue(Host.waitFor(() -> pay.webView != null));
        payOnCheckoutPage(pay);
        // 650.50 after paying 150.50 means the dealer's balance started at 500.00.
        assertNotNull(Host.waitForText(pay, "650.50 د.ل"));
        ReceiptActivity receipt = receipt(pay);
        assertNotNull(Host.find(receipt, "إيصال شحن رصيد"));
        assertNotNull(Host.find(receipt, "650.50 د.ل"));
    }

    @Test
    public void aStaleCreateReloadsAndShowsTheMessage() throws Exception {
        PaymentActivity pay = start(subscriberTile("0912345678", "123456"));
        // The price is changed on the server after bootstrap, so the create carries the old shown
        // price and is refused.
        synchronized (BackendServer.state()) { BackendServer.state().packs.get(0).put("price", "27.00"); }
        Host.click(pay, "الباقة الشهرية");
        Host.click(pay, "ادفع الآن");
        assertNotNull(Host.waitForText(pay, "تغيّر سعر الباقة، اختر الباقة من جديد."));
        Host.click(pay, "التحقق من الطلب السابق");
        assertNotNull(Host.waitForText(pay, "27.00"));
        // The refused create leaves no order behind on the server.
        assertTrue(BackendServer.state().orders.isEmpty());
    }

    static JSONObject order(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void checkoutIsValidOnlyWhilePendingWithAnOpenLink() throws Exception {
        // Times are Unix seconds; later is 60 seconds ahead of now.
        long later = System.currentTimeMillis() / 1000 + 60, now = System.currentTimeMillis() / 1000;
        String url = "\"checkoutUrl\":\"https://ezonepay.ly/checkout/1\"";
        assertTrue(PaymentActivity.isCheckoutValid(order("{\"paymentState\":\"pending\"," + url + ",\"expiresAt\":" + later + "}")));
        // A link that expires at the current second is no longer valid; a missing expiresAt, a
        // missing URL or a state other than pending also fail.
        assertFalse(PaymentActivity.isCheckoutValid(order("{\"paymentState\":\"pending\"," + url + ",\"expiresAt\":" + now + "}")));
        assertFalse(PaymentActivity.isCheckoutValid(order("{\"paymentState\":\"pending\"," + url + "}")));
        assertFalse(PaymentActivity.isCheckoutValid(order("{\"paymentState\":\"pending\",\"expiresAt\":" + later + "}")));
        assertFalse(PaymentActivity.isCheckoutValid(order("{\"paymentState\":\"paid\"," + url + ",\"expiresAt\":" + later + "}")));
    }

    @Test
    public void digitsAndPhonesAreNormalised() {
        assertEquals("0912345678 x", PaymentActivity.toLatinDigits("٠٩١٢٣٤٥٦٧٨ x"));
        // Country prefixes, spaces, dashes and Arabic-Indic digits are reduced to a ten-digit
        // number; a wrong prefix (08), nine digits or null give "".
        assertEquals("0912345678", PaymentActivity.normalizePhone("+218 91 234 5678"));
        assertEquals("0912345678", PaymentActivity.normalizePhone("00218912345678"));
        assertEquals("0912345678", PaymentActivity.normalizePhone("٠٩١-٢٣٤-٥٦٧٨"));
        assertEquals("", PaymentActivity.normalizePhone("0812345678"));
        assertEquals("", PaymentActivity.normalizePhone("091234567"));
        assertEquals("", PaymentActivity.normalizePhone(null));
    }

    @Test
    public void everyStateHasItsTextAndColours() throws Exception {
        long later = System.currentTimeMillis() / 1000 + 60;
        int[] success = {ThemeLayoutHelper.successColor, ThemeLayoutHelper.successTintColor};
        int[] failed = {ThemeLayoutHelper.errorColor, ThemeLayoutHelper.chipColor};
        int[] waiting = {ThemeLayoutHelper.highlightColor, ThemeLayoutHelper.warnColor};
        // Each row holds an order's JSON, the status text expected for it and its two expected
        // colours; expiresAt 1 is long past, so that link reads as expired.
        Object[][] cases = {
            {"{\"fulfilmentState\":\"completed\",\"paymentState\":\"paid\"}", "اكتملت العملية", success},
            {"{\"fulfilmentState\":\"review\",\"paymentState\":\"paid\"}", "تحتاج مراجعة الدعم — لا تكرر الدفع", success},
            {"{\"paymentState\":\"paid\"}", "تم الدفع • جارٍ تنفيذ الخدمة", success},
            {"{\"paymentState\":\"refunded\"}", "تم رد الدفع", new int[]{ThemeLayoutHelper.dangerColor, ThemeLayoutHelper.infoColor}},
            {"{\"paymentState\":\"failed\"}", "لم يكتمل الدفع", failed},
            {"{\"paymentState\":\"cancelled\"}", "أُلغيت العملية", failed},
            {"{\"paymentState\":\"pending\",\"direct\":true}", "بانتظار رمز التأكيد", waiting},
            {"{\"paymentState\":\"pending\"}", "بانتظار مراجعة تجهيز الدفع", waiting},
            {"{\"paymentState\":\"pending\",\"checkoutUrl\":\"https://ezonepay.ly/c\",\"expiresAt\":1}", "انتهت مهلة الرابط • راجع الحالة", waiting},
            {"{\"paymentState\":\"pending\",\"checkoutUrl\":\"https://ezonepay.ly/c\",\"expiresAt\":" + later + "}", "بانتظار الدفع", waiting},
        };
        for (Object[] c : cases) {
            assertEquals(c[0].toString(), c[1], PaymentActivity.statusText(order((String) c[0])));
            assertArrayEquals(c[0].toString(), (int[]) c[2], PaymentActivity.statusColors(order((String) c[0])));
        }
    }

    @Test
    public void aPackSendsItsIdAndShownPriceElseTheAmount() throws Exception {
        JSONObject withPack = new JSONObject();
        // A pack wins over the amount "5": its id goes out as packId and its shown price as
        // expectedAmount.
        PaymentActivity.putPackOrAmount(withPack, order("{\"id\":2,\"price\":\"70.00\"}"), "5");
        assertEquals("{\"packId\":2,\"expectedAmount\":\"70.00\"}", withPack.toString());
        JSONObject withAmount = new JSONObject();
        PaymentActivity.putPackOrAmount(withAmount, null, "150.50");
        assertEquals("{\"amount\":\"150.50\"}", withAmount.toString());
        PaymentActivity.putPackOrAmount(withAmount = new JSONObject(), null, null);
        // With neither a pack nor an amount, no amount key is written.
        assertFalse(withAmount.has("amount"));
    }

    @Test
    public void theCheckoutPageOpensOnlyForHttpsEzonepay() throws Exception {
        // Started with no intent; only openCheckout and the order's checkoutUrl are exercised.
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Refused cases are plain http, the host used as a prefix of a longer host, a longer name
        // ending in the host, and a URL carrying user info; each must leave webView null.
        for (String url : new String[]{"http://ezonepay.ly/c", "https://ezonepay.ly.example/c", "https://evilezonepay.ly/c", "https://u@ezonepay.ly/c"}) {
            pay.currentOrder = new JSONObject().put("checkoutUrl", url);
            pay.openCheckout();
            assertNull(url, pay.webView);
        }
        // A subdomain of the checkout host is accepted and loaded as given.
        pay.currentOrder = new JSONObject().put("checkoutUrl", "https://pay.ezonepay.ly/c");
        pay.openCheckout();
        assertEquals("https://pay.ezonepay.ly/c", shadowOf(pay.webView).getLastLoadedUrl());
    }
}
