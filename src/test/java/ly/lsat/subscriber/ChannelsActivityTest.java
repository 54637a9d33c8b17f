/*
 * Drives ChannelsActivity through Robolectric, and provides login, signIn, pull and first to other
 * tests. login goes through the welcome screen; signIn calls the login API directly and stores the
 * returned token, so an activity built afterwards starts signed in. The tests cover the live tab,
 * a pull refresh, volume, mute, full screen, orientation and close. They also open one channel
 * over another, and retry after a stream URL fails and then comes back.
 */
package ly.lsat.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.media3.exoplayer.StandInPlayer;
import androidx.media3.ui.PlayerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.ApiUtils;
import app.ui.EncryptedSessionStore;

import backend.BackendServer;
import backend.State;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {
    @Before
    public void setUp() {
        // Every test here depends on Host.start having run first; other test classes that call
        // login or signIn call it themselves.
        Host.start();
    }

    /** Logs the seeded subscriber in on the welcome screen and returns the home. */
    static MainActivity login() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.click(main, "دخول المشترك");
        // Fields are found by their hint text: first the phone, then the card number, the same
        // subscriber that signIn uses.
        Host.type(main, "09xxxxxxxx", "0912345678");
        Host.type(main, "مثال: 123456", "123456");
        Host.click(main, "دخول إلى حسابي");
        // The home's matches heading appearing is the sign that login finished.
        assertNotNull(Host.waitForText(main, "مباريات اليوم"));
        return main;
    }

    /** The session a login leaves, without the screens (for the rule tests). */
    public static void signIn(Context context) throws Exception {
        // Uses the same phone and card as login, then saves the returned token through a store
        // opened with the file and key names passed here.
        JSONObject answer = ApiUtils.callApi("login", new JSONObject().put("phone", "0912345678").put("cardNo", "123456"), null);
        new EncryptedSessionStore(context, "private_session", "lebda.subscriber.session.v1").saveToken(answer.getString("token"));
    }

    /** Pulls the screen's SwipeRefreshLayout down (runs its listener). */
    static void pull(Activity activity) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // running the refresh code without a drag gesture. The first SwipeRefreshLayout found
        // depth-first is used.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(first(activity.getWindow().getDecorView(), SwipeRefreshLayout.class))).onRefresh();
    }

    /**
     * Depth-first pre-order search: returns the view itself if it matches, else the first match
     * among its children in order, else null. The loop never runs for a view that is not a
     * ViewGroup.
     */
    static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The screen counts as playing only when the live label occurs exactly twice among the texts
     * Host.texts collects; any other count reads as not playing.
     */
    static boolean playing(Activity activity) {
        return Collections.frequency(Host.texts(activity), "البث المباشر") == 2;
    }

    @Test
    public void watchesAChannelFromTheLiveTab() throws Exception {
        MainActivity main = login();
        Host.click(main, "البث المباشر");
        // The tab tap starts ChannelsActivity by intent, and building the activity from that
        // intent runs it as the launch would.
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(Host.waitForText(channels, "القنوات المتاحة: 3"));
        // Adds a copy of news1 with a new id and name, so the list shows 4 only after the pull
        // fetches it again.
        synchronized (BackendServer.state()) {
            BackendServer.state().channels.add(new JSONObject(BackendServer.state().channel("news1").toString()).put("id", "news2").put("name", "الأخبار 2"));
        }
        pull(channels);
        assertNotNull(Host.waitForText(channels, "القنوات المتاحة: 4"));

        Host.click(channels, "ليبيا الرياضية");
        StandInPlayer player = StandInPlayer.lastBuilt();
        // Polls because the player comes up after the click returns; the test then checks that
        // this player was set to play when ready.
        assertTrue(Host.waitFor(() -> playing(channels)));
        assertTrue(player.getPlayWhenReady());
        PlayerView view = first(channels.dialog.getWindow().getDecorView(), PlayerView.class);
        assertEquals(player, view.getPlayer());

        SeekBar volume = first(channels.dialog.getWindow().getDecorView(), SeekBar.class);
        // Calls the seek bar's listener as a user drag would (fromUser true); progress 35 must map
        // to volume 0.35.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 35, true);
        assertEquals(0.35f, player.getVolume(), 0.001f);
        // Mute sets volume to 0 and the label to 0%; unmute brings back the 0.35 held before, not
        // full volume.
        Host.click(channels, "كتم الصوت");
        assertEquals(0f, player.getVolume(), 0f);
        assertNotNull(Host.find(channels, "0٪"));
        Host.click(channels, "تشغيل الصوت");
        assertEquals(0.35f, player.getVolume(), 0.001f);
        assertNotNull(Host.find(channels, "35٪"));

        // Full screen hides the controls, so the mute label is gone until a tap on the player view
        // shows them again.
        Host.click(channels, "ملء الشاشة");
        assertNull(Host.find(channels, "كتم الصوت"));
        view.performClick(); // a tap shows the controls again
        Host.click(channels, "تصغير الشاشة");
        assertNotNull(Host.find(channels, "ملء الشاشة"));
        Host.click(channels, "أفقي");
        // The landscape request must be undone on close, which the checks after close expect as
        // UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, channels.getRequestedOrientation());

        ArrayList<View> close = new ArrayList<>();
        // The close button is matched by its content description, not by shown text.
        channels.dialog.getWindow().getDecorView().findViewsWithText(close, "إغلاق البث", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        // Idles the main looper so the work posted by close runs before release and the dialog
        // field are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isReleased());
        assertNull(channels.dialog);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, channels.getRequestedOrientation());
        assertTrue(Host.waitFor(() -> !playing(channels)));
    }

    /**
     * The second channel is tapped before the first player's dialog covers the list. The first
     * player must be released, and the controls and close act on the second.
     */
    @Test
    public void aPlayerOpenedOverAnotherKeepsItsControls() throws Exception {
        signIn(RuntimeEnvironment.getApplication());
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertNotNull(Host.waitForText(channels, "القنوات المتاحة: 3"));
        Host.click(channels, "ليبيا الرياضية");
        StandInPlayer first = StandInPlayer.lastBuilt();
        Host.click(channels, "الأخبار"); // tapped before the first dialog covers the list
        StandInPlayer second = StandInPlayer.lastBuilt();
        assertTrue(first.isReleased());
        Host.click(channels, "كتم الصوت");
        assertEquals(0f, second.getVolume(), 0f);
        ArrayList<View> close = new ArrayList<>();
        channels.dialog.getWindow().getDecorView().findViewsWithText(close, "إغلاق البث", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isReleased());
        assertNull(channels.dialog);
    }

    /**
     * Plays sport1 from a URL the backend rejects, giving error 2004. It then restores the URL,
     * rotates the stream token twice and appends two channels: one with the same id on another
     * URL, one with the same URL under another id. Retry must then play, which the test name ties
     * to refreshing the token of the entry matching both id and URL.
     */
    @Test
    public void refreshesTheStreamTokenOfTheSameIdAndUrlAndRetries() throws Exception {
        signIn(RuntimeEnvironment.getApplication());
        State state = BackendServer.state();
        JSONObject sport = state.channel("sport1");
        String url = sport.getString("url");
        ChannelsActivity screen = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertNotNull(Host.waitForText(screen, "القنوات المتاحة: 3"));
        synchronized (state) {
            // The moved URL makes the stream request fail, which produces the 2004 message checked
            // next.
            sport.put("url", url.replace("sport1", "moved"));
        }
        Host.click(screen, "ليبيا الرياضية");
        assertNotNull(Host.waitForText(screen, "خادم القناة رفض الطلب أو الرابط غير متاح. (2004)"));
        synchronized (state) {
            sport.put("url", url);
            state.rotateStreamToken("sport1");
            state.rotateStreamToken("sport1");
            // Listed after the channel: its id on another url, and another id on its url.
            state.channels.add(new JSONObject(sport.toString()).put("url", url.replace("sport1", "sport2")).put("streamToken", "a"));
            state.channels.add(new JSONObject(sport.toString()).put("id", "other").put("streamToken", "b"));
        }
        // Moves the main looper clock 240 s ahead so tasks posted with delays up to that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        // Waits until an empty task submitted to the screen's executor has run, giving earlier
        // background work its turn first.
        screen.executor.submit(() -> { }).get();
        Host.click(screen, "إعادة المحاولة");
        assertTrue(Host.waitFor(() -> playing(screen)));
    }
}
