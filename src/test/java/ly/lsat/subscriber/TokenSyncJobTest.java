/*
 * Tests the scheduled job that registers this device's Firebase push token at the backend for each
 * signed-in owner. The static helpers create sessions in three places: the open-card store, the
 * stored cards list and the dealer store. A test then schedules the job, either directly or by
 * logging in, and runJob starts it with parameters built from the pending JobInfo. runJob waits
 * for the job to finish and reports whether it asked for a retry. owners() reads back which owners
 * the backend holds for the current token, so every check goes through the backend's device list.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.os.Bundle;
import android.os.IBinder;

import app.ui.ApiClient;
import app.ui.ApiUtils;
import app.ui.EncryptedSessionStore;
import backend.BackendServer;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TokenSyncJobTest {
    /**
     * Robolectric's application context, shared by every helper so the job reads the same stores
     * the helpers write.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start();
    }

    /** A user logs in to card 123456 through the welcome and login screens. */
    static MainActivity loginThroughScreens() {
        // An ACTION_MAIN intent with the LAUNCHER category, as a launcher sends it; setup() drives
        // the activity through create, start and resume before any clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.click(main, "دخول المشترك");
        Host.type(main, "09xxxxxxxx", "0912345678");
        Host.type(main, "مثال: 123456", "123456");
        Host.click(main, "دخول إلى حسابي");
        // waitForText returns null if the text never shows, so this assert proves the login
        // finished before the activity is handed back.
        assertNotNull(Host.waitForText(main, "تسجيل الخروج"));
        return main;
    }

    /** Logs a card in at the backend and stores its session as the open card (as LoginCallback does); returns its id. */
    static long openCard(Context context, String phone, String card) throws Exception {
        // The login answer carries both the token and data.profile.subscriberId; only the token is
        // stored.
        JSONObject login = ApiUtils.callApi("login", new JSONObject().put("phone", phone).put("cardNo", card), null);
        new EncryptedSessionStore(context).saveToken(login.getString("token"));
        return login.getJSONObject("data").getJSONObject("profile").getLong("subscriberId");
    }

    /** Logs a card in and keeps it only in the stored cards list (as MainActivity.saveCard writes it). */
    static long storedCard(Context context, String phone, String card) throws Exception {
        JSONObject login = ApiUtils.callApi("login", new JSONObject().put("phone", phone).put("cardNo", card), null);
        long id = login.getJSONObject("data").getJSONObject("profile").getLong("subscriberId");
        // Appends to the list already loaded and saves the whole list back, so cards stored
        // earlier in the test are kept.
        ApiClient.saveAccounts(context, ApiClient.loadAccounts(context).put(new JSONObject().put("id", id)
                .put("card", card).put("name", "").put("token", login.getString("token"))));
        return id;
    }

    /** Logs dealer1 in and stores the dealer session (as LoginCallback does); returns the dealer's owner key. */
    static String dealerSession(Context context) throws Exception {
        JSONObject login = ApiClient.postJson("login", new JSONObject().put("username", "dealer1").put("password", "pass1234"), null);
        // A store with its own names, so the dealer token sits beside the subscriber token instead
        // of replacing it.
        new EncryptedSessionStore(context, "dealer_session", "lebda.dealer.session.v1").saveToken(login.getString("token"));
        // Builds the owner key the backend records, e.g. userId 7 gives "dealer:7".
        return "dealer:" + BackendServer.state().dealer("dealer1").getLong("userId");
    }

    /** What the host hands onStartJob for a scheduled job. */
    static JobParameters parameters(JobInfo job) {
        // JobParameters has no public constructor, so it is built by reflection. Only the id,
        // extras and transient extras come from the JobInfo; every other argument is null, zero or
        // false. The argument types must match a constructor of the running SDK, or the call
        // fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(android.os.PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
    }

    private JobInfo pending() {
        // Returns null until something has scheduled job 1101, so every test schedules before it
        // calls runJob or parameters(pending()).
        return app.getSystemService(JobScheduler.class).getPendingJob(1101);
    }

    /** Runs the scheduled job as the host does; returns whether it asked for a retry. */
    private boolean runJob() {
        TokenSyncJob job = Robolectric.buildService(TokenSyncJob.class).create().get();
        ShadowJobService shadow = shadowOf(job);
        // true from onStartJob means the work goes on off the calling thread, so completion has to
        // be awaited.
        assertTrue(job.onStartJob(parameters(pending())));
        assertTrue(Host.waitFor(shadow::getIsJobFinished));
        // The shadow records the reschedule flag that the job passed to jobFinished.
        return shadow.getIsRescheduleNeeded();
    }

    private static List<String> owners() {
        List<String> owners = new ArrayList<>();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        for (JSONObject device : BackendServer.state().devices()) {
            // Keeps duplicates and backend order, so a double registration or a wrong order fails
            // the list comparisons.
            if (device.optString("token").equals(token)) owners.add(device.optString("owner"));
        }
        return owners;
    }

    @Test
    public void loginSchedulesTheSyncThatRegistersThePushToken() {
        // No scheduleSync call here: logging in through the screens must schedule the job itself.
        MainActivity main = loginThroughScreens();
        JobInfo job = pending();
        assertTrue(job.isPersisted());
        // A 30 s first retry delay, as set on the JobInfo.
        assertEquals(30_000L, job.getInitialBackoffMillis());
        assertFalse(runJob());
        assertEquals(List.of("subscriber:" + main.subscriberId()), owners());
    }

    @Test
    public void registersTheOpenCardEveryStoredCardAndTheDealer() throws Exception {
        long open = openCard(app, "0912345678", "123456");
        long stored = storedCard(app, "0923456789", "234567");
        String dealer = dealerSession(app);
        TokenSyncJob.scheduleSync(app);
        assertFalse(runJob());
        // List equality also checks order: the open card first, then the stored cards, then the
        // dealer.
        assertEquals(List.of("subscriber:" + open, "subscriber:" + stored, dealer), owners());
    }

    @Test
    public void refusalsAreFinalOtherFailuresAskForARetry() throws Exception {
        openCard(app, "0912345678", "123456");
        TokenSyncJob.scheduleSync(app);
        // Each status makes only the next device-register call fail. For a subscriber, 404, any
        // status from 500 up, and 0 ask for a retry, while 401, 403 and 422 do not. For example,
        // 404 gives true and 422 gives false.
        for (int status : new int[]{401, 403, 422, 404, 500, 0}) {
            BackendServer.failNext("device-register", status);
            assertEquals("subscriber " + status, status == 404 || status >= 500 || status == 0, runJob());
        }
        // With the subscriber token cleared, only the dealer registers in the second loop.
        new EncryptedSessionStore(app).clearToken();
        dealerSession(app);
        for (int status : new int[]{401, 403, 404, 422, 503, 0}) {
            BackendServer.failNext("device-register", status);
            // For the dealer, 404 counts as final, unlike the subscriber case; only 503 and 0
            // retry.
            assertEquals("dealer " + status, status >= 500 || status == 0, runJob());
        }
    }

    @Test
    public void stoppingTheJobStopsTheWork() throws Exception {
        openCard(app, "0912345678", "123456");
        storedCard(app, "0923456789", "234567");
        dealerSession(app);
        TokenSyncJob.scheduleSync(app);
        TokenSyncJob job = Robolectric.buildService(TokenSyncJob.class).create().get();
        JobParameters parameters = parameters(pending());
        synchronized (BackendServer.state()) { // holds the backend's answers until the job is stopped
            job.onStartJob(parameters);
            // true from onStopJob asks the system to run the job again later.
            assertTrue(job.onStopJob(parameters));
        }
        // Waits up to 10 s for each registration worker thread, so the checks below see the
        // finished work.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("norin-device-registration")) thread.join(10_000);
        }
        // At most one owner got registered, because stopping cut off the rest of the three
        // sessions' work.
        assertTrue(owners().size() <= 1);
        // A stopped job never calls jobFinished.
        assertFalse(shadowOf(job).getIsJobFinished());
    }
}
