/*
 * Runs one deferred action chosen by an integer kind, using three untyped slots (owner, data,
 * callback) that each branch casts back to the types it needs. Callers build an instance and hand
 * it to a thread or UI queue. run then switches on kind, covering media-queue updates, surface
 * sync, emoji font loading, event scheduling, and screens of the subscriber, dealer and payment
 * activities. Some branches chain into others: kind 10 fetches today's totals and posts a new
 * instance of kind 12 to the UI thread to draw them. Several activity branches return early when
 * the activity is finishing or destroyed.
 */
package app.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.SurfaceSyncGroup;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiCompatInitializer;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import com.google.android.datatransport.runtime.TransportContext;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.backend.TransportBackend;
import app.collect.ProductCollection;
import app.collect.ProductList;
import app.collect.ProductResult;
import app.core.ExecutorLifecycle;
import app.dialog.ClickHandler;
import action.DialogRunnable;
import app.event.EventContext;
import app.guard.ExecutorRunner;
import update.LinkOpener;
import app.player.PlaybackController;
import app.player.ProductLoader;
import app.scheduler.EventScheduler;
import selection.SelectionState;
import app.store.EventStore;
import app.task.CompletionCallback;
import text.TextFormatter;
import app.transport.TransportBackendFactory;

import app.runtime.ActionTask;

import app.ui.ApiClient;
import app.ui.ApiUtils;
import app.ui.Banners;
import app.ui.BiometricLock;
import app.ui.DealerActionTask;
import app.ui.EncryptedSessionStore;
import app.ui.MainActionRunnable;
import app.ui.PaymentActionTask;
import app.ui.PaymentStatusUpdate;
import app.ui.PromoCardsConsumer;
import app.ui.RequestSender;
import app.ui.ServiceException;
import app.ui.StatusNotifier;
import app.ui.ThemeLayoutHelper;
import app.ui.VisitStatusConsumer;

/**
 * Runnable that performs one of several deferred actions, selected by {@code kind}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Second argument. Its type depends on kind: an Intent for kind 0, a banner JSONArray for kind
     * 5, the request's session token for kind 8.
     */
    public final Object data;
    /**
     * Selects the branch in run. Values 0 to 19 have their own cases, and any other value falls to
     * the link-opening default.
     */
    public final int kind;
    /**
     * First argument, usually the activity or helper the branch acts on. Each branch casts it to
     * the type it expects, so a kind paired with the wrong owner fails with ClassCastException.
     */
    public final Object owner;
    /**
     * Third argument, usually the listener, result or extra value the branch passes on.
     */
    public final Object callback;

    /**
     * Argument order is owner, data, callback, kind. For example, kind 10 posts new
     * ActionRunnable(activity, card, today, 12), so kind 12 reads the card from data and the
     * totals from callback.
     */
    public ActionRunnable(Object owner, Object data, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.callback = callback;
    }

    /**
     * Fixes kind at 4 for event scheduling, storing the scheduler as owner, the sync request as
     * data and the event as callback.
     */
    public ActionRunnable(EventScheduler scheduler, TransportContext syncRequest, ExecutorLifecycle executor, EventContext eventContext) {
        this.kind = 4;
        this.owner = scheduler;
        this.data = syncRequest;
        this.callback = eventContext;
    }

    /**
     * Keeps no state between calls; each call re-reads the fields and casts them for the chosen
     * kind.
     */
    @Override
    public final void run() {
        // Loop counter used only by kind 8's channel rows.
        int itemIndex = 0;
        switch (kind) {
            case 0:
                Intent intent = (Intent) data;
                CompletionCallback completionCallback = (CompletionCallback) callback;
                RetryAction retryAction = (RetryAction) owner;
                // getClass on a null owner throws NullPointerException before any work starts;
                // later branches use the same idiom for their required objects.
                retryAction.getClass();
                // The finally makes the completion callback fire with null even when handleIntent
                // throws; the exception still propagates to whoever called run.
                try {
                    retryAction.handleIntent(intent);
                } finally {
                    completionCallback.complete(null);
                }
                return;
            case 1:
                // Kind 1 rebuilds the analytics tracker's media-period queue from a freshly loaded
                // product result.
                ProductLoader productLoader = (ProductLoader) owner;
                productLoader.getClass();
                ProductResult productResult = (ProductResult) data;
                ProductList products = productResult.toList();
                // The tracker is reached through the loader's analytics collector. The getClass
                // calls make a null controller or tracker fail before the queue is touched.
                DefaultAnalyticsCollector analyticsCollector = productLoader.state;
                PlaybackController controller = analyticsCollector.player;
                controller.getClass();
                DefaultAnalyticsCollector.MediaPeriodQueueTracker tracker = analyticsCollector.mediaPeriodQueueTracker;
                tracker.getClass();
                // The queue is replaced on every result. The playing and reading periods change
                // only when the list is non-empty, so an empty result keeps the previous ones.
                tracker.mediaPeriodQueue = ProductCollection.from(products);
                if (!products.isEmpty()) {
                    tracker.playingMediaPeriod = (MediaSource.MediaPeriodId) products.get(0);
                    // The reading period comes from callback and is set only together with the
                    // playing period; getClass rejects a null one.
                    MediaSource.MediaPeriodId readingPeriod = (MediaSource.MediaPeriodId) callback;
                    readingPeriod.getClass();
                    tracker.readingMediaPeriod = readingPeriod;
                }
                // A current period is resolved only when none is set, so an existing one survives
                // reloads.
                if (tracker.currentPlayerMediaPeriod == null) {
                    tracker.currentPlayerMediaPeriod = DefaultAnalyticsCollector.MediaPeriodQueueTracker.findCurrentPlayerMediaPeriodInQueue(controller, tracker.mediaPeriodQueue, tracker.playingMediaPeriod, tracker.period);
                }
                // This runs last so the update sees the new queue, playing period and current period.
                tracker.updateMediaPeriodTimelines(controller.snapshot());
                return;
            case 2:
                // Kind 2 joins the view's root surface control to a new sync group so that the
                // callback's changes are presented together with the window.
                PlayerView.SurfaceSyncGroupCompatV34 surfaceSyncGroupCompat = (PlayerView.SurfaceSyncGroupCompatV34) owner;
                surfaceSyncGroupCompat.getClass();
                AttachedSurfaceControl parentSurfaceControl = ((SurfaceView) data).getRootSurfaceControl();
                // A SurfaceView with no root surface control does nothing here, and the holder
                // keeps whatever group it had before.
                if (parentSurfaceControl != null) {
                    // The group is created and stored on the holder before the surface control
                    // joins it. The callback then runs inside that window, before apply.
                    SurfaceSyncGroup surfaceSyncGroup = new SurfaceSyncGroup("exo-sync-b-334901521");
                    surfaceSyncGroupCompat.surfaceSyncGroup = surfaceSyncGroup;
                    // checkState throws when add returns false, that is, when the surface control
                    // could not join the group.
                    Assertions.checkState(surfaceSyncGroup.add(parentSurfaceControl, new DialogRunnable(0)));
                    ((Runnable) callback).run();
                    // Called after the callback, so the transaction is applied on the draw that
                    // follows the callback's changes.
                    parentSurfaceControl.applyTransactionOnDraw(new SurfaceControl.Transaction());
                }
                return;
            case 3:
                // Kind 3 starts loading emoji metadata through a font-provider config, running the
                // load on the supplied thread pool.
                EmojiCompatInitializer.BackgroundDefaultLoader backgroundDefaultLoader = (EmojiCompatInitializer.BackgroundDefaultLoader) owner;
                EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (EmojiCompat.MetadataRepoLoaderCallback) data;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) callback;
                backgroundDefaultLoader.getClass();
                try {
                    FontRequestEmojiCompatConfig fontProvider = DefaultEmojiCompatConfig.create(backgroundDefaultLoader.mContext);
                    // DefaultEmojiCompatConfig.create returns null when no matching font provider
                    // is found. Throwing sends that case to the same catch as any other loading
                    // error.
                    if (fontProvider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) fontProvider.mMetadataLoader;
                    // The executor is set under the loader's own lock before load is called, so
                    // the load runs on this pool.
                    synchronized (loader.mLock) {
                        loader.mExecutor = threadPoolExecutor;
                    }
                    // LoadCallback wraps the caller's callback and also receives the pool.
                    fontProvider.mMetadataLoader.load(new EmojiCompatInitializer.BackgroundDefaultLoader.LoadCallback(loaderCallback, threadPoolExecutor));
                } catch (Throwable th) {
                    // Any failure, including a missing provider, is reported to the callback, and
                    // the pool is shut down because no load will use it.
                    loaderCallback.onFailed(th);
                    threadPoolExecutor.shutdown();
                }
                return;
            case 4:
                // Kind 4 looks up the transport backend named by the sync request, lets it prepare
                // the event, and stores the result through the scheduler's runner.
                String str = ((TransportContext) data).backendName;
                EventContext eventContext = (EventContext) callback;
                EventScheduler eventScheduler = (EventScheduler) owner;
                eventScheduler.getClass();
                Logger logger = EventScheduler.LOGGER;
                // Exceptions from lookup, preparation or storing are caught below and only logged,
                // so run does not throw for kind 4.
                try {
                    TransportBackend transportBackend = eventScheduler.registry.get(str);
                    // An unregistered backend name is logged, nothing is stored, and the branch
                    // returns normally.
                    if (transportBackend == null) {
                        String str2 = "Transport backend '" + str + "' is not registered";
                        logger.warning(str2);
                        new IllegalArgumentException(str2);
                    } else {
                        TransportBackendFactory transportBackendFactory = (TransportBackendFactory) transportBackend;
                        EventContext preparedEvent = transportBackendFactory.prepare(eventContext);
                        ExecutorRunner executorRunner = eventScheduler.runner;
                        // The task gets the original sync request plus the event as prepared by
                        // the backend. runSynchronized runs it through the runner cast to
                        // EventStore.
                        ScheduledEventTask scheduledEventTask = new ScheduledEventTask(eventScheduler, (TransportContext) data, preparedEvent, 3);
                        ((EventStore) executorRunner).runSynchronized(scheduledEventTask);
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                }
                return;
            case 5:
                // Kind 5 caches the latest banner list and refreshes the promo cards only when the
                // list changed.
                MainActivity mainActivity = (MainActivity) owner;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                JSONArray jSONArray = (JSONArray) data;
                // Equality is by JSON text, so a new array with identical content counts as
                // unchanged and the consumer is skipped.
                boolean equals = jSONArray.toString().equals(Banners.banners.toString());
                // The cache is replaced even when the content is equal, so later comparisons use
                // this newest array.
                Banners.banners = jSONArray;
                if (!equals) {
                    ((PromoCardsConsumer) callback).accept(jSONArray);
                }
                return;
            case 6:
                BiometricLock.showBiometricPrompt(
                        (Activity) owner,
                        "\u0627\u0641\u062a\u062d \u062d\u0633\u0627\u0628\u0643",
                        new app.ui.ActionRunnable((Dialog) data, 1, (Runnable) callback));
                return;
            case 7:
                BiometricLock.guardWithBiometric(
                        (Activity) owner,
                        (ThemeLayoutHelper) data,
                        (String) callback,
                        new DialogRunnable(0));
                return;
            case 8:
                // Kind 8 draws the channel list after a fetch, but only if the session that made
                // the request is still the stored one.
                ChannelsActivity channelsActivity = (ChannelsActivity) owner;
                if (channelsActivity.isFinishing() || channelsActivity.isDestroyed()) {
                    return;
                }
                // loading is cleared and the spinner hidden before the session check, so both
                // reset even when the result is thrown away.
                channelsActivity.loading = false;
                ((ProgressBar) channelsActivity.pageViews.progressBar).setVisibility(View.GONE);
                String storedKey = new EncryptedSessionStore(channelsActivity, "private_session", "lebda.subscriber.session.v1").getToken();
                // data holds the token the request used. If the stored token differs, or is null,
                // the list is cleared and a notice is shown instead of stale channels.
                if (!((String) data).equals(storedKey)) {
                    channelsActivity.channelList.removeAllViews();
                    channelsActivity.statusText.setText("تغيّرت جلسة الدخول. أعد فتح القنوات.");
                    return;
                }
                JSONArray jSONArray2 = (JSONArray) callback;
                // The status line shows either an empty-list notice or the array length, such as 3
                // for three entries.
                channelsActivity.statusText.setText(
                        jSONArray2.length() == 0
                                ? "لا توجد قنوات متاحة حالياً."
                                : "القنوات المتاحة: " + jSONArray2.length());
                channelsActivity.channelList.removeAllViews();
                while (itemIndex < jSONArray2.length()) {
                    JSONObject optJSONObject = jSONArray2.optJSONObject(itemIndex);
                    // Entries that are not objects are skipped but still advance the index. So the
                    // status count can exceed the rows drawn: [obj, 5, obj] reports 3 and draws
                    // two rows.
                    if (optJSONObject != null) {
                        // Each row opens its channel through a kind-4 app.ui.ActionRunnable that
                        // holds the channel's JSON.
                        ViewGroup linearLayout = channelsActivity.ui.addRowItem(
                                channelsActivity.channelList,
                                R.drawable.ic_subscriber_channels,
                                -1,
                                -8703018,
                                optJSONObject.optString("name"),
                                optJSONObject.optString("category"),
                                null,
                                0,
                                new app.ui.ActionRunnable(channelsActivity, 4, optJSONObject));
                        TextView createChip = channelsActivity.ui.createChip(
                                ThemeLayoutHelper.errorColor,
                                ThemeLayoutHelper.chipColor,
                                "● مباشر");
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(-2, -2);
                        layoutParams.setMarginEnd(
                                channelsActivity.ui.dpToPx(4.0f));
                        // The chip is inserted at childCount - 1, just before the row's last
                        // child; in a row with three children it lands at index 2.
                        linearLayout.addView(
                                createChip,
                                linearLayout.getChildCount() - 1,
                                layoutParams);
                    }
                    itemIndex++;
                }
                // Rows animate in only after all of them have been added.
                channelsActivity.ui.animateChildrenIn(
                        channelsActivity.channelList);
                return;
            case 9: {
                // Kind 9 submits the dealer login form from two input fields; the second field is
                // also passed to attemptLogin.
                DealerActivity dealerActivity = (DealerActivity) owner;
                dealerActivity.getClass();
                InputField viewHolder9 = (InputField) data;
                InputField viewHolder9Confirm = (InputField) callback;
                dealerActivity.attemptLogin(
                        viewHolder9.text(),
                        viewHolder9Confirm.text(),
                        true,
                        viewHolder9Confirm);
                return;
            }
            case 10:
                // Kind 10 fetches today's totals and posts the drawing to the UI thread as kind
                // 12. A failed call, or a response without a today object, ends the branch and
                // leaves the card unfilled.
                String token10 = (String) data;
                LinearLayout card10 = (LinearLayout) callback;
                Activity activity10 = (DealerActivity) owner;
                activity10.getClass();
                try {
                    JSONObject response10 = ApiClient.postJson(
                            "today",
                            new JSONObject(),
                            token10);
                    JSONObject today10 = response10.getJSONObject("today");
                    activity10.runOnUiThread(new ActionRunnable(activity10, card10, today10, 12));
                } catch (Exception ignored) {
                }
                return;
            case 11: {
                // Kind 11 finishes a dealer request: it clears the busy state and hands the JSON
                // result to the sender.
                RequestSender requestSender = (RequestSender) data;
                JSONObject json11 = (JSONObject) callback;
                DealerActivity dealerActivity = (DealerActivity) owner;
                if (dealerActivity.isFinishing() || dealerActivity.isDestroyed()) {
                    return;
                }
                // busy and the progress bar are reset before submit, so a sender that throws still
                // leaves the screen usable and shows the fallback message.
                dealerActivity.busy = false;
                dealerActivity.progress.setVisibility(View.GONE);
                try {
                    requestSender.submit(json11);
                } catch (Exception ignored) {
                    dealerActivity.showMessage(
                            "تعذر عرض النتيجة؛ حدّث البيانات أو تحقق من العملية المحفوظة.");
                }
                return;
            }
            case 12: {
                // Kind 12 draws today's summary, but only while the home screen is still current,
                // because the user may have navigated away during the fetch.
                DealerActivity dealerActivity = (DealerActivity) owner;
                if (dealerActivity.isFinishing() || dealerActivity.isDestroyed() ||
                        !"home".equals(dealerActivity.currentScreen)) {
                    return;
                }
                LinearLayout card12 = (LinearLayout) data;
                // The card was removed from the screen in the meantime; nothing to fill.
                if (card12.getParent() == null) {
                    return;
                }
                LinearLayout summaryCard = dealerActivity.ui.addCard(card12, 0);
                ViewGroup titleRow = dealerActivity.ui.createHorizontalLayout();
                TextView titleText = dealerActivity.ui.createTextView(
                        "ملخص اليوم",
                        16.0f,
                        ThemeLayoutHelper.textColor,
                        true);
                dealerActivity.ui.getClass();
                titleRow.addView(
                        titleText,
                        ThemeLayoutHelper.createWeightedParams());
                ThemeLayoutHelper ui12 = dealerActivity.ui;
                JSONObject today12 = (JSONObject) callback;
                int renewals12 = today12.optInt("renewals");
                int activations12 = today12.optInt("activations");
                // The chip shows activations plus renewals: 2 renewals and 3 activations read 5.
                // optInt gives 0 for a missing key.
                TextView summaryChip = ui12.createChip(
                        ThemeLayoutHelper.primaryColor,
                        ThemeLayoutHelper.accentColor,
                        (activations12 + renewals12) + " عملية");
                titleRow.addView(summaryChip);
                summaryCard.addView(
                        titleRow,
                        dealerActivity.ui.createTopMarginParams(0));
                // Four stat blocks share the row equally through weighted params: renewals,
                // activations, and the spent and commission amounts formatted as currency.
                ViewGroup statsRow = dealerActivity.ui.createHorizontalLayout();
                LinearLayout renewalBlock = dealerActivity.createStatItem(
                        "تجديد",
                        String.valueOf(today12.optInt("renewals")));
                dealerActivity.ui.getClass();
                statsRow.addView(
                        renewalBlock,
                        ThemeLayoutHelper.createWeightedParams());
                LinearLayout activationBlock = dealerActivity.createStatItem(
                        "تفعيل",
                        String.valueOf(today12.optInt("activations")));
                dealerActivity.ui.getClass();
                statsRow.addView(
                        activationBlock,
                        ThemeLayoutHelper.createWeightedParams());
                LinearLayout spentBlock = dealerActivity.createStatItem(
                        "المخصوم",
                        ThemeLayoutHelper.formatCurrency(
                                today12.optString("spent")));
                dealerActivity.ui.getClass();
                statsRow.addView(
                        spentBlock,
                        ThemeLayoutHelper.createWeightedParams());
                LinearLayout commissionBlock = dealerActivity.createStatItem(
                        "عمولتك",
                        ThemeLayoutHelper.formatCurrency(
                                today12.optString("commission")));
                dealerActivity.ui.getClass();
                statsRow.addView(
                        commissionBlock,
                        ThemeLayoutHelper.createWeightedParams());
                summaryCard.addView(
                        statsRow,
                        dealerActivity.ui.createTopMarginParams(10));
                return;
            }
            case 13:
                ((DealerActivity) owner).currentScreen = "visit-manage";
                // currentScreen has just been switched to the visit page. data is the visit JSON
                // and callback is the technician list.
                JSONObject visit13 = (JSONObject) data;
                ((DealerActivity) owner).showPage(
                        "إدارة طلب الزيارة",
                        visit13.optString("kindLabel") + " — " + visit13.optString("subscriberName"),
                        true,
                        new DealerActionTask((DealerActivity) owner, 5));
                LinearLayout details13 = ((DealerActivity) owner).ui.addCard(((DealerActivity) owner).content, 6);
                String phone13 = visit13.optString("contactPhone");
                details13.addView(((DealerActivity) owner).ui.createTextView(visit13.optString("subscriberName") + " — كرت " + visit13.optString("cardNo"), 16.0f, ThemeLayoutHelper.textColor, true));
                TextView addressTv13 = ((DealerActivity) owner).ui.createTextView(visit13.optString("address") + " • " + visit13.optString("preferredTime"), 13.5f, ThemeLayoutHelper.mutedTextColor, false);
                details13.addView(addressTv13, ((DealerActivity) owner).ui.createTopMarginParams(4));
                // The message row is added only when the visit has non-empty message text.
                if (!visit13.optString("message").isEmpty()) {
                    TextView messageTv13 = ((DealerActivity) owner).ui.createTextView(visit13.optString("message"), 14.0f, ThemeLayoutHelper.textColor, false);
                    details13.addView(messageTv13, ((DealerActivity) owner).ui.createTopMarginParams(6));
                }
                ((DealerActivity) owner).ui.addSecondaryButton(details13, TextFormatter.join("اتصال بالمشترك  •  ", phone13), R.drawable.ic_dealer_call, new app.ui.ActionRunnable((DealerActivity) owner, 7, phone13));
                JSONObject technicianObj13 = visit13.optJSONObject("technician");
                // A one-element array lets the updater, the click handler and the status sender
                // share and change the selected technician id. It starts at 0 when the visit has
                // no technician.
                long[] technicianId13 = new long[]{technicianObj13 == null ? 0L : technicianObj13.optLong("id")};
                LinearLayout technician2 = ((DealerActivity) owner).ui.addCard(((DealerActivity) owner).content, 12);
                technician2.addView(((DealerActivity) owner).ui.createTextView("الفني والحالة", 17.0f, ThemeLayoutHelper.textColor, true));
                View technicianBtn13 = ((DealerActivity) owner).ui.addSecondaryButton(technician2, "", R.drawable.ic_dealer_technician, new DialogRunnable(3));
                JSONArray technicians13 = (JSONArray) callback;
                // The updater runs once now, and the same instance goes to the click handler so
                // later picks reuse it.
                ActionTask updater13 = new ActionTask(technicians13, technicianId13, technicianObj13, technicianBtn13, 4);
                updater13.run();
                technicianBtn13.setOnClickListener(new ClickHandler((DealerActivity) owner, technicians13, technicianId13, updater13, 2));
                InputField noteInput13 = ((DealerActivity) owner).ui.addInputField(technician2, "ملاحظة للمشترك (اختيارية)", "مثال: الفني يصل بعد العصر", 1, 0, false);
                String status13 = visit13.optString("status");
                VisitStatusConsumer sender13 = new VisitStatusConsumer((DealerActivity) owner, technicianId13, visit13, noteInput13);
                // Status decides the buttons. "new" shows only the assign button; "assigned" shows
                // the save-change button plus the in-field and done buttons; any other status
                // shows only in-field and done. The cancel button is always added.
                if ("new".equals(status13) || "assigned".equals(status13)) {
                    ((DealerActivity) owner).ui.addDangerButton(technician2, "new".equals(status13) ? "تعيين الفني وإبلاغ المشترك" : "حفظ تغيير الفني", R.drawable.ic_dealer_save, new StatusNotifier(sender13, 0));
                }
                if (!"new".equals(status13)) {
                    ((DealerActivity) owner).ui.addPrimaryButton(technician2, "الفني في الطريق", R.drawable.ic_dealer_in_field, new StatusNotifier(sender13, 1));
                    ((DealerActivity) owner).ui.addSecondaryButton(technician2, "تمت الزيارة", R.drawable.ic_dealer_save, new StatusNotifier(sender13, 2));
                }
                ((DealerActivity) owner).ui.addOutlinedButton(technician2, "إلغاء الطلب", new app.ui.ActionRunnable((DealerActivity) owner, 8, sender13));
                ((DealerActivity) owner).ui.animateChildrenIn(((DealerActivity) owner).content);
                return;
            case 14:
                // Kind 14 delivers a loaded bitmap; owner is the key it was loaded for.
                ImageView imageViewVal = (ImageView) data;
                // The image is set only if the view's tag still equals that key, so a view reused
                // for another item keeps its own image. Clearing the tint lets the bitmap draw in
                // its own colours.
                if (((String) owner).equals(imageViewVal.getTag())) {
                    imageViewVal.setImageTintList(null);
                    imageViewVal.setImageBitmap((Bitmap) callback);
                    return;
                }
                return;
            case 15:
                // Kind 15 submits a redeem wallet action carrying the entered code.
                String activationCode14 = (String) data;
                InputField viewHolder14 = (InputField) callback;
                MainActivity activity14 = (MainActivity) owner;
                activity14.getClass();
                try {
                    // The field is cleared only when building and submitting the action did not
                    // throw; otherwise it keeps the code and an error is shown.
                    activity14.submitWalletAction("redeem", new JSONObject().put("code", activationCode14));
                    ((EditText) viewHolder14.editText).setText("");
                } catch (Exception ignored14) {
                    activity14.showError("تعذر تجهيز عملية الشحن.");
                }
                return;
            case 16:
                // Kind 16 asks the user to confirm buying the plan at the selected index of the
                // plan array. Confirming runs MainActionRunnable of kind 1 with that plan.
                MainActivity activity16 = (MainActivity) owner;
                activity16.getClass();
                SelectionState state16 = (SelectionState) callback;
                int checkedId16 = state16.selected;
                JSONArray plans16 = (JSONArray) data;
                JSONObject plan16 = plans16.optJSONObject(checkedId16);
                activity16.ui.showAlertDialog(
                        R.drawable.ic_subscriber_subscription,
                        "تأكيد شراء الباقة",
                        "سيُخصم " + plan16.optString("price") + " د.ل من رصيدك مقابل "
                                + plan16.optString("name") + "، وسيُحدّث تاريخ الاشتراك.",
                        "تأكيد الشراء",
                        "رجوع",
                        new MainActionRunnable(activity16, plan16, 1));
                return;
            case 17:
                // Kind 17 is the subscriber login; it passes the text of both fields and true.
                MainActivity activity17 = (MainActivity) owner;
                activity17.getClass();
                InputField primary17 = (InputField) data;
                InputField confirm17 = (InputField) callback;
                activity17.login(primary17.text(), confirm17.text(), true);
                return;
            case 18:
                // Kind 18 handles a failed payment request: data is the request payload and
                // callback is the exception.
                PaymentActivity activity18 = (PaymentActivity) owner;
                if (activity18.isDestroyed() || activity18.isFinishing()) {
                    return;
                }
                activity18.busy = false;
                ((ProgressBar) activity18.screen.progressBar).setVisibility(View.GONE);
                JSONObject payload18 = (JSONObject) data;
                boolean failedStart18 = PaymentActivity.isStartAction(payload18);
                Exception error18 = (Exception) callback;
                // A 409 ServiceException on a start action, while bootstrap data is loaded, is
                // treated as obsolete. Instead of showing an error, it reloads through a bootstrap
                // request and passes the server message to a kind-16 retry action.
                boolean obsolete18 = failedStart18
                        && error18 instanceof ServiceException
                        && ((ServiceException) error18).code == 409
                        && activity18.bootstrapData != null;
                if (obsolete18) {
                    String message18 = error18.getMessage();
                    activity18.submitRequest(PaymentActivity.newAction("bootstrap"),
                            new PaymentRetryAction(activity18, 16, message18));
                    return;
                }
                // Only ServiceException messages are shown as they are; any other exception gets a
                // generic connection message.
                boolean httpFailure18 = error18 instanceof ServiceException;
                activity18.ui.showMessageDialog(
                        httpFailure18
                                ? error18.getMessage()
                                : "تعذر الاتصال. حدّث سجل الدفع قبل إعادة المحاولة.");
                // A 401 closes the activity once the dialog has been shown.
                if (httpFailure18 && ((ServiceException) error18).code == 401) {
                    activity18.finish();
                    return;
                }
                // With no bootstrap data yet, the page is replaced by an empty state and a retry
                // button. A network error on the first load lands here, and so does a 409 when
                // bootstrap data is null.
                if (activity18.bootstrapData == null) {
                    ((LinearLayout) activity18.screen.content).removeAllViews();
                    activity18.ui.addEmptyState(
                            (LinearLayout) activity18.screen.content,
                            R.drawable.ic_payment_wallet,
                            "تعذر تحميل بيانات الدفع",
                            "تحقق من الإنترنت ثم أعد المحاولة.");
                    activity18.ui.addPrimaryButton(
                            (LinearLayout) activity18.screen.content,
                            "إعادة المحاولة",
                            R.drawable.ic_payment_retry,
                            new PaymentActionTask(activity18, 8));
                    return;
                }
                // Otherwise a failed start action returns to the subscriber home, and other
                // failures leave the current page as it is.
                if (PaymentActivity.isStartAction(payload18)) {
                    activity18.showSubscriberHome();
                }
                return;
            case 19:
                // Kind 19 polls an order's status and passes the code to requestJson as its third
                // argument. The endpoint is chosen by dealer mode.
                String orderId19 = (String) data;
                String activationCode19 = (String) callback;
                PaymentActivity activity19 = (PaymentActivity) owner;
                activity19.getClass();
                try {
                    JSONObject payload19 = PaymentActivity.newAction("status").put("orderId", orderId19);
                    String endpoint19 = activity19.dealerMode
                            ? "https://www.portal.example/mobile-electronic.php"
                            : "https://card.portal.example/mobile/electronic.php";
                    JSONObject response19 = ApiUtils.requestJson(
                            endpoint19,
                            payload19,
                            activationCode19);
                    JSONObject order19 = response19.getJSONObject("order");
                    // The UI update is posted once the order is fulfilled or its payment is no
                    // longer pending. Payment "pending" with fulfilment "processing" posts
                    // nothing, while a payment state such as "failed" posts even without
                    // fulfilment.
                    if ("completed".equals(order19.optString("fulfilmentState"))
                            || !"pending".equals(order19.optString("paymentState"))) {
                        activity19.runOnUiThread(new PaymentStatusUpdate(activity19, orderId19, order19));
                    }
                } catch (Exception ignored19) {
                }
                return;
            default:
                // Every kind outside 0 to 19 opens the policy info's URL through an ACTION_VIEW
                // intent started from the link opener's activity.
                PolicyInfo linkData = (PolicyInfo) data;
                LinkOpener linkOpener = (LinkOpener) owner;
                linkOpener.getClass();
                // When no activity can handle the URL, startActivity throws
                // ActivityNotFoundException and a toast is shown instead.
                try {
                    ((MainActivity) linkOpener.activity).startActivity(new Intent("android.intent.action.VIEW", Uri.parse(linkData.url)));
                    return;
                } catch (ActivityNotFoundException e2) {
                    ((ThemeLayoutHelper) callback).showToast("تعذر فتح رابط التحديث");
                    return;
                }
        }
    }
}
