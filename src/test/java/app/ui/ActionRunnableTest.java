/*
 * Under Robolectric, with Host.start run first, checks that an ActionRunnable of kind 4 on
 * ChannelsActivity opens the player dialog only in two cases: a session exists and the URL is a
 * well-formed https address. Each rejected URL shows an error message, leaves channels.dialog null
 * and builds no new StandInPlayer.
 */
package app.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import androidx.media3.exoplayer.StandInPlayer;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.ChannelsActivityTest;
import ly.lsat.subscriber.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionRunnableTest {
    @Test
    public void opensThePlayerOnlyForPlainHttpsStreamUrls() throws Exception {
        Host.start();
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        String good = "https://stream.content.example/live/sport1/index.m3u8";
        // Without a session the list shows the sign-in text, and a channel opens no player.
        new ActionRunnable(channels, 4, new JSONObject().put("url", good)).run();
        assertNotNull(Host.find(channels, "سجل الدخول بحساب المشترك لمشاهدة القنوات."));
        assertNull(channels.dialog);

        ChannelsActivityTest.signIn(channels);
        StandInPlayer before = StandInPlayer.lastBuilt();
        // Four rejected variants of the good URL: plain http, user info before the host, a
        // fragment, and a scheme with one slash and no host.
        for (String url : new String[] {good.replace("https", "http"), good.replace("//", "//user@"), good + "#start", "https:/live/sport1/index.m3u8"}) {
            new ActionRunnable(channels, 4, new JSONObject().put("url", url)).run();
            assertNull(url, channels.dialog);
            assertNotNull(url, Host.find(channels, "رابط القناة غير صالح."));
            // Dismisses the error dialog so the next URL's message is looked up without the
            // previous one still shown.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // An unchanged lastBuilt shows that none of the four rejected URLs got as far as building
        // a player.
        assertSame(before, StandInPlayer.lastBuilt());
        new ActionRunnable(channels, 4, new JSONObject().put("url", good)).run();
        assertNotNull(channels.dialog);
    }
}
