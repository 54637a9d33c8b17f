/*
 * Tests the push service by handing data payloads to onMessageReceived, finding the notification
 * it posted by tag, and firing that notification's content intent to see which screen it opens.
 * Sessions come from the TokenSyncJobTest helpers openCard, storedCard and dealerSession, which
 * write into the same application, so whether a push is posted depends on what was stored before
 * it. Notification permission is granted in setUp for each test, and one test revokes it partway
 * through.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LebdaMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LebdaMessagingService service;

    @Before
    public void setUp() {
        Host.start();
        // Granted before the service is created so posting is allowed by default;
        // subscriberIdOfAtMost18DigitsAndTheIdAsTag denies it later to check that nothing is
        // posted then.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(LebdaMessagingService.class);
    }

    private StatusBarNotification[] posted() {
        // Reads the active notifications from the system NotificationManager, so a later post
        // under the same tag replaces an earlier one instead of adding to the count.
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** Delivers a push and returns the notification it posted under this tag (null if none). */
    private StatusBarNotification push(String tag, String... data) {
        Map<String, String> payload = new java.util.HashMap<>();
        // Arguments are key/value pairs: push("t", "kind", "expiry") builds {kind=expiry}. An odd
        // count runs past the end of the array and throws.
        for (int i = 0; i < data.length; i += 2) payload.put(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(payload, "تنبيه", null));
        // The tag is matched exactly, and the tests expect it to be the prefix followed by the
        // notificationId, for example "n7" giving "lebda-n7".
        for (StatusBarNotification shown : posted()) if (tag.equals(shown.getTag())) return shown;
        return null;
    }

    /** Taps a posted notification and returns the activity intent it started. */
    private Intent tap(StatusBarNotification shown) throws Exception {
        shown.getNotification().contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void expiryPushWithASessionOpensPaymentForTheCard() throws Exception {
        long card = TokenSyncJobTest.openCard(app, "0912345678", "123456");
        StatusBarNotification shown = push("lebda-n7", "kind", "expiry", "subscriberId", String.valueOf(card), "notificationId", "n7");
        assertNotNull(shown);
        assertEquals("lebda_updates", shown.getNotification().getChannelId());
        // Drops activities started earlier in the test so that tap returns the intent from this
        // notification only.
        shadowOf(app).clearNextStartedActivities();
        Intent open = tap(shown);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openPayment", false));
        assertTrue(open.getBooleanExtra("openNotifications", false));
        assertEquals(card, open.getLongExtra("subscriberId", 0));
    }

    @Test
    public void postsOnlyForAMatchingSession() throws Exception {
        // With no stored session, neither a bare push nor a low_balance push is posted.
        assertNull(push("lebda-1", "notificationId", "1"));
        assertNull(push("lebda-2", "kind", "low_balance", "notificationId", "2"));
        TokenSyncJobTest.storedCard(app, "0923456789", "234567");
        // With only a stored card, a daily_summary push is still not posted, while the push with
        // no data on the next line is posted under "lebda-new".
        assertNull(push("lebda-3", "kind", "daily_summary", "notificationId", "3"));
        assertNotNull(push("lebda-new"));
        TokenSyncJobTest.dealerSession(app);
        // Under a dealer session, low_balance opens DealerActivity on top-up and drops the
        // subscriberId it was sent.
        Intent topUp = tap(push("lebda-4", "kind", "low_balance", "notificationId", "4", "subscriberId", "5"));
        assertEquals(DealerActivity.class.getName(), topUp.getComponent().getClassName());
        assertTrue(topUp.getBooleanExtra("openTopUp", false));
        assertFalse(topUp.hasExtra("subscriberId"));
        Intent summary = tap(push("lebda-5", "kind", "wallet_topup", "notificationId", "5"));
        assertEquals(DealerActivity.class.getName(), summary.getComponent().getClassName());
        assertFalse(summary.getBooleanExtra("openTopUp", true));
        // Three were posted: lebda-new, lebda-4 and lebda-5.
        assertEquals(3, posted().length);
    }

    @Test
    public void subscriberIdOfAtMost18DigitsAndTheIdAsTag() throws Exception {
        TokenSyncJobTest.openCard(app, "0912345678", "123456");
        assertEquals(999_999_999_999_999_999L, tap(push("lebda-9", "notificationId", "9", "subscriberId", "999999999999999999"))
                .getLongExtra("subscriberId", 0));
        // 1000000000000000000 still fits in a long, yet it is refused, so the limit is 18 digits
        // rather than overflow. Without the id, openPayment is not set either.
        Intent longer = tap(push("lebda-10", "notificationId", "10", "subscriberId", "1000000000000000000"));
        assertFalse(longer.hasExtra("subscriberId"));
        assertFalse(longer.hasExtra("openPayment"));
        // Reusing notificationId 9 replaces the earlier notification, so the count stays at 2
        // (tags 9 and 10).
        push("lebda-9", "notificationId", "9");
        assertEquals(2, posted().length);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(push("lebda-11", "notificationId", "11"));
    }

    @Test
    public void deletedMessagesScheduleTheTokenSyncOnlyWithASession() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        service.onDeletedMessages();
        // Job id 1101 is the one the token sync is scheduled under, and it stays unscheduled until
        // a session exists.
        assertNull(scheduler.getPendingJob(1101));
        TokenSyncJobTest.dealerSession(app);
        service.onDeletedMessages();
        assertEquals(TokenSyncJob.class.getName(), scheduler.getPendingJob(1101).getService().getClassName());
    }
}
