/*
 * Checks subscriber login against the backend's answers and the start-up path that reopens a
 * stored card. logIn only fills the form and submits it; each test waits for the text it expects
 * afterwards. A successful login must leave the token in the session but not in plain form in the
 * private_session prefs. On start, stored cards are tried in their list order, and each one whose
 * session cannot be restored is dropped.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ui.ApiClient;
import app.ui.ApiUtils;

import backend.BackendServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Subscriber login by phone and card number, and the stored session the next launch starts from. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberLoginTest {
    private static void logIn(MainActivity app, String phone, String card) {
        Host.type(app, "09xxxxxxxx", phone);
        Host.type(app, "مثال: 123456", card);
        Host.click(app, "دخول إلى حسابي");
    }

    @Test
    public void loginByPhoneAndCardOpensHome() throws Exception {
        Host.start();
        MainActivity app = CrashLogTest.launch().get();
        Host.click(app, "دخول المشترك");
        // The form has no checks of its own: empty fields get the server's message.
        logIn(app, "", "");
        // The empty form still reaches the server, and its message shown in the dialog is
        // dismissed before the next try.
        assertNotNull(Host.waitForText(app, "أدخل رقم الهاتف ورقم الكرت بشكل صحيح."));
        Host.click(app, "تمام");
        logIn(app, "0912345678", "234567");
        assertNotNull(Host.waitForText(app, "رقم الهاتف أو رقم الكرت غير صحيح."));
        Host.click(app, "تمام");
        // After a wrong card, no session is kept and the form stays open.
        assertNull(app.session.getToken());
        assertNotNull(Host.find(app, "دخول إلى حسابي"));

        logIn(app, "0912345678", "123456");
        assertNotNull(Host.waitForText(app, "أهلًا، أحمد علي المبروك"));
        List<String> home = Host.texts(app);
        assertTrue(home.toString(), home.containsAll(List.of("123456", "40.00 د.ل", "الباقة: الباقة الشهرية", "● فعّال")));
        String token = app.session.getToken();
        // The session token maps to subscriber 1001 on the server.
        assertEquals(1001, BackendServer.state().sessions.get(token).getLong("id"));
        String stored = app.getSharedPreferences("private_session", 0).getString("token", null);
        // The prefs value must not contain the raw token, so the stored form differs from it.
        assertFalse(stored.contains(token));
    }

    @Test
    public void startTakesTheNextStoredCardThatCanBeRestored() throws Exception {
        Host.start();
        String first = ApiUtils.callApi("login", new JSONObject().put("phone", "0912345678").put("cardNo", "345678"), null).getString("token");
        String second = ApiUtils.callApi("login", new JSONObject().put("phone", "0912345678").put("cardNo", "123456"), null).getString("token");
        // The list holds a token the server does not know, then card 345678's session, then card
        // 123456's. Start skips and drops the first, opens the second, and the opened card leaves
        // the list, so only 1001 remains.
        ApiClient.saveAccounts(RuntimeEnvironment.getApplication(), new JSONArray()
                .put(new JSONObject().put("id", 1002).put("card", "234567").put("token", "not-a-session-token"))
                .put(new JSONObject().put("id", 1003).put("card", "345678").put("token", first))
                .put(new JSONObject().put("id", 1001).put("card", "123456").put("token", second)));
        MainActivity app = CrashLogTest.launch().get();
        assertNotNull(Host.waitForText(app, "أهلًا، فاطمة خالد الترهوني"));
        JSONArray left = ApiClient.loadAccounts(app);
        assertEquals(1, left.length());
        assertEquals(1001, left.getJSONObject(0).getLong("id"));
    }
}
