/*
 * Runs one of many unrelated actions on whichever thread calls run(), picked by an integer code
 * fixed at construction. Each branch casts the shared owner and payload fields to the types it
 * expects, so a code paired with the wrong objects fails with a ClassCastException. Network
 * branches (2, 10, 12, 17) block on I/O and hand their results back to the main thread by posting
 * another runnable. The largest branch (4) builds a full-screen channel player dialog and starts a
 * token refresh loop that branch 5 keeps going only while that same dialog stays current.
 */
package app.ui;

import com.google.android.gms.tasks.Tasks;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import app.form.InputField;
import app.runtime.ActionTask;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.CrashLog;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.DirectoryActivity;
import ly.lsat.subscriber.FootballActivity;
import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;
import ly.lsat.subscriber.TokenSyncJob;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several UI and background actions, selected by {@code action}. */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the switch branch in run(); any value without its own case falls to the default
     * branch, which scrolls a view into place.
     */
    public final int action;
    /**
     * Context object for the chosen branch, usually an activity, but a Dialog, ChannelStartTask,
     * URL string or ThemeLayoutHelper in some branches; its type must match the code.
     */
    public final Object owner;
    /**
     * Per-branch argument such as a token, JSON result, view, input field or job parameters; only
     * branch 1 tolerates null here.
     */
    public final Object payload;

    public ActionRunnable(Object owner, int action, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case ends with break, so exactly one branch runs per call and nothing falls through
        // into the next code's casts.
        switch (action) {
            case 0:
                ((ActionConsumer) owner).accept((JSONObject) payload);
                break;
            case 1: {
                Dialog dialog = (Dialog) owner;
                // The dialog is dismissed before the optional follow-up runs, so the follow-up
                // never sees it still showing.
                dialog.dismiss();
                Runnable action = (Runnable) payload;
                if (action != null) action.run();
                break;
            }
            case 2: {
                // Fetches the channel list with the session token, blocking the calling thread,
                // then hands the result or the error to the UI thread.
                String token = (String) payload;
                ChannelsActivity host = (ChannelsActivity) owner;
                try {
                    JSONArray list = ApiUtils.requestJson(
                            "https://portal.example/mobile/channels.php",
                            null,
                            token).getJSONArray("channels");
                    // Success is handled by the app.form ActionRunnable with code 8. Any
                    // exception, including a missing "channels" array, is passed to branch 3
                    // below.
                    host.runOnUiThread(new app.form.ActionRunnable(host, token, list, 8));
                } catch (Exception e) {
                    host.runOnUiThread(new ActionRunnable(host, 3, e));
                }
                break;
            }
            case 3: {
                ChannelsActivity host = (ChannelsActivity) owner;
                // A fetch can finish after the screen has gone away, so the views are only touched
                // while the activity is alive.
                if (!host.isFinishing() && !host.isDestroyed()) {
                    host.loading = false;
                    ((ProgressBar) host.pageViews.progressBar).setVisibility(View.GONE);
                    host.channelList.removeAllViews();
                    Exception error = (Exception) payload;
                    // ServiceException messages are shown as they are. Any other failure, such as
                    // a timeout or bad JSON, gets a fixed retry hint so raw exception text never
                    // reaches the user.
                    host.statusText.setText(
                            error instanceof ServiceException
                                    ? error.getMessage()
                                    : "تعذر تحميل القنوات. تحقق من الاتصال وأعد المحاولة."
                    );
                }
                break;
            }
            case 4: {
                ChannelsActivity host = (ChannelsActivity) owner;
                // Reads the subscriber session. Without one, the player is not opened and the
                // channel list is reloaded instead.
                String token = new EncryptedSessionStore(
                        host,
                        "private_session",
                        "lebda.subscriber.session.v1"
                ).getToken();
                if (token == null) {
                    host.loadChannels();
                    break;
                }
                JSONObject item = (JSONObject) payload;
                // optString gives "" for a missing url, which has no scheme and so fails the check
                // below.
                Uri uri = Uri.parse(item.optString("url"));
                // Only plain HTTPS stream URLs are accepted
                if (!"https".equals(uri.getScheme())
                        || uri.getHost() == null
                        || uri.getUserInfo() != null
                        || uri.getFragment() != null) {
                    host.ui.showMessageDialog("رابط القناة غير صالح.");
                    break;
                }
                // Only one player dialog exists at a time. The old one is dismissed before
                // host.dialog is replaced, and branch 5 compares against this field to stop the
                // old refresh loop.
                if (host.dialog != null) host.dialog.dismiss();
                // The current orientation is saved before the player's orientation buttons can
                // change it.
                host.savedOrientation = host.getRequestedOrientation();
                host.dialog = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
                // Lets hardware volume keys adjust media volume while the dialog has focus.
                host.dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                LinearLayout root = new LinearLayout(host);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.BLACK);
                root.setOnApplyWindowInsetsListener(new InsetsPassthroughListener());
                LinearLayout toolbar = new LinearLayout(host);
                toolbar.setGravity(Gravity.CENTER_VERTICAL);
                toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                toolbar.setPadding(host.ui.dpToPx(8), host.ui.dpToPx(6), host.ui.dpToPx(8), host.ui.dpToPx(6));
                root.addView(toolbar);
                toolbar.addView(host.ui.createIconButton(
                        R.drawable.v2_close,
                        "إغلاق البث",
                        new ChannelMenuAction(host, 1)
                ));
                TextView title = host.ui.createTextView(item.optString("name"), 18, Color.WHITE, true);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(host.ui.dpToPx(10), 0, host.ui.dpToPx(10), 0);
                toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // addButton is given a null listener here; the real click handler is attached
                // further down, once the views it toggles exist.
                TextView fullscreenButton = host.addButton(toolbar, "ملء الشاشة", null);
                FrameLayout videoFrame = new FrameLayout(host);
                root.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));
                PlayerView playerView = new PlayerView(host);
                videoFrame.addView(playerView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                playerView.setShowBuffering(1);
                playerView.setShowNextButton(false);
                playerView.setShowPreviousButton(false);
                playerView.setShowFastForwardButton(false);
                playerView.setShowRewindButton(false);
                TextView buffering = host.ui.createTextView("جارٍ فتح البث…", 14, Color.WHITE, false);
                buffering.setPadding(host.ui.dpToPx(16), host.ui.dpToPx(4), host.ui.dpToPx(16), host.ui.dpToPx(4));
                root.addView(buffering);
                LinearLayout controls = new LinearLayout(host);
                controls.setGravity(Gravity.CENTER_VERTICAL);
                controls.setPadding(host.ui.dpToPx(8), 0, host.ui.dpToPx(8), 0);
                controls.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                root.addView(controls, new LinearLayout.LayoutParams(-1, host.ui.dpToPx(52)));
                LinearLayout volumeBar = new LinearLayout(host);
                volumeBar.setGravity(Gravity.CENTER_VERTICAL);
                volumeBar.setPadding(host.ui.dpToPx(8), 0, host.ui.dpToPx(8), 0);
                volumeBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                root.addView(volumeBar, new LinearLayout.LayoutParams(-1, host.ui.dpToPx(52)));
                TextView muteButton = host.addButton(volumeBar, "كتم الصوت", null);
                SeekBar volumeSeek = new SeekBar(host);
                volumeSeek.setMax(100);
                // Maps the player volume from the 0..1 range onto the 0..100 seek bar. For
                // example, host.volume 0.35 gives 35.
                volumeSeek.setProgress(Math.round(host.volume * 100.0F));
                volumeSeek.setContentDescription("مستوى صوت المشغّل");
                // The seek bar is forced left-to-right so dragging right raises volume even inside
                // the RTL bar.
                volumeSeek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                volumeSeek.setProgressTintList(ColorStateList.valueOf(-3562148));
                volumeSeek.setThumbTintList(ColorStateList.valueOf(-1452636));
                volumeSeek.setProgressBackgroundTintList(ColorStateList.valueOf(0x55ffffff));
                volumeBar.addView(volumeSeek, new LinearLayout.LayoutParams(
                        0, host.ui.dpToPx(48), 1));
                TextView volumeValue = host.ui.createTextView("", 12, Color.WHITE, false);
                volumeValue.setMinWidth(host.ui.dpToPx(40));
                volumeBar.addView(volumeValue);
                // One task is shared by the seek listener and the mute button, so both update the
                // mute label, percentage text and slider through the same path.
                ActionTask volumeTask = new ActionTask(host, muteButton, volumeValue, volumeSeek, 2);
                volumeSeek.setOnSeekBarChangeListener(new PlaybackSeekListener(host, volumeTask));
                muteButton.setOnClickListener(new ActionClickListener(host, 0, volumeTask));
                host.addButton(controls, "أفقي", new ChannelMenuAction(host, 2));
                host.addButton(controls, "عمودي", new ChannelMenuAction(host, 3));
                host.addButton(controls, "دوران تلقائي", new ChannelMenuAction(host, 4));
                // Gives every control button zero width and weight 1, so the three orientation
                // buttons split the row evenly whatever their label lengths.
                for (int i = 0; i < controls.getChildCount(); i++) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) controls.getChildAt(i).getLayoutParams();
                    p.width = 0;
                    p.weight = 1;
                }
                TextView retryControl = host.ui.createTextView("إعادة المحاولة", 15.5F, -14415283, true);
                retryControl.setGravity(Gravity.CENTER);
                retryControl.setMinHeight(host.ui.dpToPx(48));
                retryControl.setBackground(ThemeLayoutHelper.createRippleDrawable(
                        host.ui.createGradientDrawable(
                                16,
                                GradientDrawable.Orientation.RIGHT_LEFT,
                                -3562148,
                                -1452636
                        ),
                        0x40ffffff
                ));
                // The retry button starts hidden. The playback listener, which also gets it, is
                // what can show it.
                retryControl.setVisibility(View.GONE);
                LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, -2);
                retryParams.setMargins(host.ui.dpToPx(16), host.ui.dpToPx(4), host.ui.dpToPx(16), host.ui.dpToPx(10));
                root.addView(retryControl, retryParams);
                // A one-element array so the visibility consumer and the fullscreen listener share
                // a mutable flag.
                boolean[] controlsVisible = {false};
                VisibilityConsumer setControlsVisible = new VisibilityConsumer(
                        controlsVisible, toolbar, controls, volumeBar, buffering);
                // When the player's own controller shows or hides, the toolbar, control rows and
                // buffering text follow it through the same consumer.
                playerView.setControllerVisibilityListener(
                        (PlayerView.ControllerVisibilityListener) setControlsVisible::accept);
                playerView.setControllerShowTimeoutMs(3000);
                fullscreenButton.setOnClickListener(new FullscreenToggleListener(
                        host,
                        controlsVisible,
                        fullscreenButton,
                        root,
                        playerView,
                        setControlsVisible
                ));
                // The AtomicReference is shared by the request interceptor and the refresh task,
                // so a token stored by one is what the other reads on the next request.
                String channelId = item.optString("id");
                String streamToken = item.optString("streamToken");
                AtomicReference<String> tokenRef = new AtomicReference<>(streamToken);
                // Redirects are disabled for both plain and TLS hops, so the stream is only
                // fetched from the host that passed the URL check above.
                OkHttpClient networkConfig = new OkHttpClient.Builder()
                        .connectTimeout(15L, TimeUnit.SECONDS).readTimeout(20L, TimeUnit.SECONDS)
                        .followRedirects(false).followSslRedirects(false)
                        .addInterceptor(new TokenInterceptor(channelId, tokenRef)).build();
                OkHttpDataSource.Factory mediaSourceProvider = new OkHttpDataSource.Factory(networkConfig).setUserAgent("Lebda/1.6.22");
                // Reposted every four minutes for as long as this dialog stays open
                ChannelStartTask timeout = new ChannelStartTask(
                        host,
                        host.dialog,
                        token,
                        channelId,
                        uri,
                        tokenRef
                );
                // The first refresh fires after the delay. Branch 5 then reposts the same task as
                // long as host.dialog is still this dialog.
                host.mainHandler.postDelayed(timeout, 240000L);
                // Decoder fallback lets playback try another decoder when the preferred one fails
                // to initialise.
                DefaultRenderersFactory providerBuilder = new DefaultRenderersFactory(host).setEnableDecoderFallback(true);
                ExoPlayer.Builder renderFactory = new ExoPlayer.Builder(host, providerBuilder);
                DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(mediaSourceProvider, extractors);
                // host.player is assigned here, before volumeTask runs and before the listeners
                // below are attached to it.
                playerView.setPlayer(host.player = renderFactory.setMediaSourceFactory(mediaSourceFactory).build());
                host.applyTypefaceRecursively(playerView);
                volumeTask.run();
                // Audio attributes, with audio focus handling
                host.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
                // Pauses playback when audio output becomes noisy, for example when headphones are
                // unplugged.
                host.player.setHandleAudioBecomingNoisy(true);
                host.player.addListener(new PlaybackStatusListener(
                        host,
                        buffering,
                        retryControl,
                        playerView
                ));
                // The retry listener is given the same stream URI that the player is first
                // prepared with below.
                retryControl.setOnClickListener(new RetryClickListener(
                        host,
                        retryControl,
                        buffering,
                        uri,
                        1
                ));
                host.dialog.setContentView(root);
                // The dismiss listener is given the PlayerView, so closing the dialog by any route
                // goes through it.
                host.dialog.setOnDismissListener(
                        new PlayerDismissListener(host, playerView));
                // Keeps the screen awake while the stream dialog is showing.
                host.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                host.dialog.show();
                // Insets are requested after show(), once the dialog window exists to apply them
                // to the passthrough listener on root.
                root.requestApplyInsets();
                // The media item is set only after the dialog, listeners and audio settings are
                // ready, so early state changes already reach the listener.
                host.player.setMediaItem(MediaItem.fromUri(uri));
                host.player.prepare();
                host.player.setPlayWhenReady(true);
                break;
            }
            case 5: {
                // Refresh loop step: the task reposts itself only if the dialog it was created for
                // is still the activity's current dialog.
                ChannelStartTask task = (ChannelStartTask) owner;
                ChannelsActivity host = task.activity;
                // A reference comparison. Once host.dialog points to another object, such as a
                // newer player dialog, the chain for the old one ends.
                if (host.dialog == (Dialog) payload) {
                    host.mainHandler.postDelayed(task, 240000L);
                }
                break;
            }
            case 6: {
                Activity activity = (Activity) owner;
                String report = (String) payload;
                try {
                    // Opens a share chooser with the crash report as plain text. If no app can
                    // take it, the exception is swallowed and nothing is shown.
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, "تقرير خطأ تطبيق لبدة")
                                    .putExtra(Intent.EXTRA_TEXT, report),
                            "مشاركة التقرير"));
                } catch (Exception ignored) {
                }
                break;
            }
            case 7: {
                String phone = (String) payload;
                DealerActivity host = (DealerActivity) owner;
                try {
                    // fromParts encodes the phone string as the scheme-specific part, so
                    // characters such as '#' are not read as URI syntax.
                    Uri uri = Uri.fromParts("tel", phone, null);
                    host.startActivity(new Intent(Intent.ACTION_DIAL, uri));
                } catch (ActivityNotFoundException e) {
                    // ACTION_DIAL only opens the dialer with the number filled in. A device
                    // without one gets a toast here, while branch 9 shows a dialog instead.
                    host.ui.showToast("لا يوجد تطبيق اتصال على الجهاز");
                }
                break;
            }
            case 8:
                ((DealerActivity) owner).ui.showAlertDialog(
                        R.drawable.v2_close,
                        "إلغاء طلب الزيارة",
                        "\u0633\u064a\u064f\u0628\u0644\u064e\u0651\u063a \u0627\u0644\u0645\u0634\u062a\u0631\u0643 \u0628\u0627\u0644\u0625\u0644\u063a\u0627\u0621\u060c \u0648\u064a\u0645\u0643\u0646\u0643 \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0633\u0628\u0628 \u0641\u064a \u062e\u0627\u0646\u0629 \u0627\u0644\u0645\u0644\u0627\u062d\u0638\u0629.",
                        "إلغاء الطلب",
                        "رجوع",
                        new StatusNotifier((VisitStatusConsumer) payload, 3)
                );
                break;
            case 9: {
                String phone = (String) payload;
                DirectoryActivity host = (DirectoryActivity) owner;
                try {
                    // Same dial flow as branch 7, but for the directory screen, reporting a
                    // missing dialer through a message dialog.
                    Uri uri = Uri.fromParts("tel", phone, null);
                    host.startActivity(new Intent(Intent.ACTION_DIAL, uri));
                } catch (ActivityNotFoundException e) {
                    host.ui.showMessageDialog("لا يوجد تطبيق اتصال على الجهاز.");
                }
                break;
            }
            case 10: {
                String token = (String) payload;
                FootballActivity host = (FootballActivity) owner;
                // Fetches fixtures on the calling thread. Success goes to branch 11 on the UI
                // thread, and any failure goes to FootballUpdater with code 3.
                try {
                    JSONObject result = ApiUtils.requestJson(
                            "https://portal.example/mobile/football.php",
                            null,
                            token);
                    host.runOnUiThread(new ActionRunnable(host, 11, result));
                } catch (Exception e) {
                    host.runOnUiThread(new FootballUpdater(host, 3));
                }
                break;
            }
            case 11: {
                FootballActivity host = (FootballActivity) owner;
                // Skips all UI and cache work if the activity is finishing or already destroyed.
                if (!host.isFinishing() && !host.isDestroyed()) {
                    host.fetchInProgress = false;
                    ((ProgressBar) host.screenViews.progressBar).setVisibility(View.GONE);
                    JSONObject result = (JSONObject) payload;
                    // The raw response is saved to the activity's private preferences under
                    // "fixtures" before it is shown, so a later launch has the last good copy.
                    host.getPreferences(Context.MODE_PRIVATE)
                            .edit()
                            .putString("fixtures", result.toString())
                            .apply();
                    host.showFixtures(result, false);
                    // The next refresh is only scheduled while the screen is resumed, so a paused
                    // screen does not keep polling.
                    if (host.isResumed) {
                        // Server-suggested refresh delay, kept between 60 seconds and 4 hours
                        long refresh = Math.max(60, Math.min(14400, result.optInt("refreshAfter", 180))) * 1000L;
                        host.handler.postDelayed(host.refreshRunnable, refresh);
                    }
                }
                break;
            }
            case 12: {
                // Image load: owner is the URL string and payload is the target view. Must run off
                // the main thread because it blocks on the network.
                String url = (String) owner;
                ImageView target = (ImageView) payload;
                Bitmap bitmap = null;
                HttpsURLConnection connection = null;
                try {
                    // The cast assumes an https URL. Any other scheme makes the cast throw, which
                    // the catch below turns into a silent return.
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(8_000);
                    // Redirects are not followed, so any 3xx response falls through with no image
                    // loaded.
                    connection.setInstanceFollowRedirects(false);
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        try (InputStream inputStream = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4_096];
                            int read;
                            while ((read = inputStream.read(buffer)) != -1) {
                                // Returning from run() once the body would pass 524,288 bytes
                                // abandons the download. The streams still close and the finally
                                // block still disconnects.
                                if (output.size() + read > 524_288) return;
                                output.write(buffer, 0, read);
                            }
                            byte[] data = output.toByteArray();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode reads only the dimensions, so non-image data is
                            // rejected before any pixel memory is allocated.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            if (options.outWidth <= 0 || options.outHeight <= 0) return;
                            options.inJustDecodeBounds = false;
                            // Downsamples by the shorter side divided by 256. A 1024x768 image
                            // gives 768/256 = 3 and a 200x300 image gives 1. The decoder may round
                            // non-powers of two down.
                            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 256);
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        }
                    }
                } catch (Exception ignored) {
                    // Any failure, whether network, HTTP or decode, leaves the target unchanged
                    // and caches nothing.
                    return;
                } finally {
                    if (connection != null) connection.disconnect();
                }
                if (bitmap != null) {
                    // The cache is shared with other loader threads, so writes lock on the cache
                    // object itself.
                    synchronized (ImageLoader.cache) {
                        ImageLoader.cache.put(url, bitmap);
                    }
                    // The view is updated on the main thread by the app.form ActionRunnable with
                    // code 14, which receives the URL so it can be matched against the target.
                    ImageLoader.mainHandler.post(new app.form.ActionRunnable(url, target, bitmap, 14));
                }
                break;
            }
            case 13: {
                MainActivity host = (MainActivity) owner;
                InputField input = (InputField) payload;
                // The recharge code is trimmed first, so a field holding only spaces counts as
                // empty and shows the field error.
                String code = input.text().trim();
                if (code.isEmpty()) {
                    host.ui.showFieldError(input, "أدخل رمز الشحن");
                } else {
                    host.ui.showAlertDialog(
                            R.drawable.v2_cart,
                            "تأكيد شحن الكرت",
                            "سيُستخدم الكرت مرة واحدة لحسابك الحالي. هل تريد المتابعة؟",
                            "تأكيد الشحن",
                            "رجوع",
                            new app.form.ActionRunnable(host, code, input, 15)
                    );
                }
                break;
            }
            case 14: {
                MainActivity host = (MainActivity) owner;
                ((TextView) payload).setText(host.lastPayload == null
                        ? "الفني: أي فني متاح"
                        : "الفني: " + host.lastPayload.optString("name"));
                break;
            }
            case 15:
                ((PaymentActivity) owner).proceedPayment((String) payload, null);
                break;
            case 16: {
                PaymentActivity host = (PaymentActivity) owner;
                InputField input = (InputField) payload;
                // Digits go through toLatinDigits before validation, so the pattern and BigDecimal
                // only ever see ASCII digits.
                String amount = PaymentActivity.toLatinDigits(input.text().trim());
                // At most five integer digits and up to two decimals, then a 1..10000 range check.
                // "12.5" passes, "0.5" fails the minimum, and "10000.01" matches the pattern but
                // fails the maximum.
                if (!amount.matches("[0-9]{1,5}(\\.[0-9]{1,2})?") ||
                        new BigDecimal(amount).compareTo(BigDecimal.ONE) < 0 ||
                        new BigDecimal(amount).compareTo(new BigDecimal("10000")) > 0) {
                    host.ui.showFieldError(input, "أدخل مبلغًا بين 1 و10,000 د.ل.");
                } else {
                    host.proceedPayment(amount, null);
                }
                break;
            }
            case 17: {
                TokenSyncJob host = (TokenSyncJob) owner;
                JobParameters parameters = (JobParameters) payload;
                // Stays false unless a temporary failure happens, and is reported to the job
                // scheduler at the end.
                boolean reschedule = false;
                try {
                    // With no stored session, nothing is sent and the job ends without asking for
                    // a reschedule.
                    if (TokenSyncJob.hasSession(host)) {
                        TimeUnit unit = TimeUnit.SECONDS;
                        // Blocks up to 20 seconds for the messaging token. A timeout or failure
                        // throws and lands in the outer catch, which sets reschedule.
                        String deviceToken = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20L, unit);
                        List<String> sessions = new ArrayList<>();
                        String subscriberToken = new EncryptedSessionStore(
                                host,
                                "private_session",
                                "lebda.subscriber.session.v1"
                        ).getToken();
                        if (subscriberToken != null) sessions.add(subscriberToken);
                        List<String> dealerSessions = new ArrayList<>();
                        JSONArray accounts = ApiClient.loadAccounts(host);
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject account = accounts.optJSONObject(i);
                            if (account != null) {
                                // optString gives "" for an account without a token, and that
                                // empty string is still registered below.
                                dealerSessions.add(account.optString("token"));
                            }
                        }
                        sessions.addAll(dealerSessions);
                        for (String token : sessions) {
                            // Stops sending registrations as soon as the job is marked stopped.
                            if (host.stopped) break;
                            try {
                                ApiUtils.callApi("device-register",
                                        new JSONObject().put("token", deviceToken),
                                        token);
                            } catch (Exception thrown) {
                                // Only ServiceException is handled per token; any other exception
                                // is rethrown and aborts the remaining registrations through the
                                // outer catch.
                                if (!(thrown instanceof ServiceException e)) throw thrown;
                                // 401, 403 and 422 are treated as final for that token and do not
                                // trigger a retry. Any other service error code asks for a
                                // reschedule but the loop still goes on to the next token.
                                if (e.code != 401
                                        && e.code != 403
                                        && e.code != 422) {
                                    reschedule = true;
                                }
                            }
                        }
                        // The dealer session is registered separately through ApiClient, which
                        // reports failures as ApiException.
                        String dealerToken = new EncryptedSessionStore(
                                host,
                                "dealer_session",
                                "lebda.dealer.session.v1"
                        ).getToken();
                        if (!host.stopped && dealerToken != null) {
                            try {
                                ApiClient.postJson("device-register",
                                        new JSONObject().put("token", deviceToken),
                                        dealerToken);
                            } catch (ApiException e) {
                                // Here 404 is also treated as final, on top of 401, 403 and 422.
                                if (e.code != 401
                                        && e.code != 403
                                        && e.code != 404
                                        && e.code != 422) {
                                    reschedule = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any other failure, such as token retrieval, account loading or a rethrown
                    // exception, requests a retry.
                    reschedule = true;
                }
                // jobFinished is skipped when the job was already stopped.
                if (!host.stopped) host.jobFinished(parameters, reschedule);
                break;
            }
            case 18:
                ((ActionConsumer) owner).accept((String) payload);
                break;
            default: {
                // Fallback for every code not listed above, including any unexpected value. It
                // expects a ThemeLayoutHelper owner and a View payload.
                ThemeLayoutHelper helper = (ThemeLayoutHelper) owner;
                Rect rect = new Rect();
                View view = (View) payload;
                view.getDrawingRect(rect);
                // Extend the visible area below the view before scrolling to it
                rect.bottom = helper.dpToPx(90) + rect.bottom;
                // false asks for an animated scroll rather than an immediate jump.
                view.requestRectangleOnScreen(rect, false);
                break;
            }
        }
    }
}
