/*
 * Feeds PlaybackStatusListener PlaybackExceptions that each wrap an HTTP
 * InvalidResponseCodeException, then checks the status text and the retry view. The error code,
 * not the HTTP status, picks the message. The exception is code 2004 with HTTP 401: it stops
 * watching, keeps retry hidden, leaves the player idle and shows a notice that the account was
 * opened elsewhere or the session ended.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.ui.PlayerView;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.ChannelsActivityTest;
import ly.lsat.subscriber.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackStatusListenerTest {
    @Test
    public void showsEachErrorCodeWithRetryAndStopsOn401() throws Exception {
        Host.start();
        ChannelsActivityTest.signIn(RuntimeEnvironment.getApplication());
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // Opening a channel first creates channels.player, which the final case expects to find
        // idle.
        new ActionRunnable(channels, 4, new JSONObject().put("url", "https://stream.content.example/live/news1/index.m3u8")).run();
        TextView status = new TextView(channels);
        TextView retry = new TextView(channels);
        PlaybackStatusListener listener = new PlaybackStatusListener(channels, status, retry, new PlayerView(channels));
        // Each row is the error code, the cause's HTTP status and the expected text. 4003 and 4005
        // share the decode message, and 2001 with 401 still offers retry.
        Object[][] cases = {
            {2007, 404, "البث تحوّل إلى خادم HTTP غير مسموح به. تواصل مع الإدارة. (2007)"},
            {2004, 404, "خادم القناة رفض الطلب أو الرابط غير متاح. (2004)"},
            {4003, 0, "تعذر فك ترميز القناة على هذا الجهاز. (4003)"},
            {4005, 0, "تعذر فك ترميز القناة على هذا الجهاز. (4005)"},
            {2001, 401, "تعذر تشغيل البث. تحقق من الاتصال وأعد المحاولة. (2001)"},
        };
        for (Object[] c : cases) {
            // Hiding retry before each error proves that the listener itself makes it visible
            // again.
            retry.setVisibility(View.GONE);
            listener.onPlayerError(new PlaybackException("x", new HttpDataSource.InvalidResponseCodeException((int) c[1], ""), (int) c[0]));
            assertEquals(c[2], status.getText().toString());
            assertEquals(View.VISIBLE, retry.getVisibility());
        }
        retry.setVisibility(View.GONE);
        // Unlike 2001 with 401 above, code 2004 with HTTP 401 ends playback instead of offering
        // retry.
        listener.onPlayerError(new PlaybackException("x", new HttpDataSource.InvalidResponseCodeException(401, ""), 2004));
        assertEquals("توقفت المشاهدة: تم فتح حسابك من جهاز آخر أو انتهت جلستك.", status.getText().toString());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(Player.STATE_IDLE, channels.player.getPlaybackState());
        assertNotNull(Host.find(channels, "توقفت المشاهدة لأن حسابك فُتح على جهاز آخر أو انتهت جلستك.\nحسابك يعمل على جهاز واحد فقط في نفس الوقت."));
    }
}
