/*
 * Turns a parsed JSON server reply into screen changes on a MainActivity, with an integer kind
 * fixed at construction choosing the branch. The branches are: account load plus launch routing,
 * technician list, notification centre, visit submitted, fault-request dialog, request recorded,
 * visit list, and plain re-render. Any other kind falls to a re-render with a toast. The handler
 * reads and writes shared activity state (section, accountData, pendingKey, pendingSignature,
 * lastPayload, pendingQueue) and builds views into activity.content through activity.ui. Several
 * branches draw only if activity.section still names their page when the reply arrives.
 */
package app.ui;

import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import action.DialogRunnable;
import app.form.InputField;
import app.runtime.ActionTask;
import text.TextFormatter;
import text.TextWatcherAdapter;

import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.R;
import ly.lsat.subscriber.TokenSyncJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves exactly one kind of reply. isBusy lets the caller ask whether the activity
 * is already occupied before using it.
 */
public final class MainActivityResponseHandler implements ResponseCallback, BusyCheck {
    /**
     * Selects the onResponse branch. Values 0–6 and 8 have their own cases. Anything else,
     * including 7, takes the default branch, which re-renders and toasts the reply's message.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityResponseHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) throws JSONException {
        // A JSONException from any getX call on a missing key propagates out of this method. The
        // page may then be only partly built.
        switch (kind) {
            case 0: {
                // Throws if "data" is absent, so nothing below runs for a reply without it.
                activity.accountData = response.getJSONObject("data");
                // On API 33 and above the notification permission must be asked for at runtime. A
                // check result other than 0 (PERMISSION_GRANTED) triggers the request with request
                // code 11.
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 11);
                }

                TokenSyncJob.scheduleSync(activity);
                BaseBundle extras = activity.getIntent().getExtras();
                // The subscriberId extra may arrive as a Long or as a String, so both are accepted
                // below.
                Object value = (extras == null) ? null : extras.get("subscriberId");
                long subscriberId;
                if (value instanceof Long) {
                    subscriberId = (Long) value;
                } else if (value instanceof String && ((String) value).matches("[0-9]{1,18}")) {
                    subscriberId = Long.parseLong((String) value);
                } else {
                    subscriberId = 0;
                }
                // Switching is attempted only for a positive id that differs from the current
                // subscriber. An id of 0 or the current one skips straight to the routing below.
                if (subscriberId > 0 && subscriberId != activity.subscriberId()) {
                    boolean found = false; // search the cached account list by subscriber id
                    // The cached account list is read under the ApiClient class lock, so this scan
                    // does not overlap other code that locks the same class.
                    synchronized (ApiClient.class) {
                        JSONArray accounts = ApiClient.loadAccounts(activity);
                        for (int i = 0; i < accounts.length(); ++i) {
                            JSONObject entry = accounts.optJSONObject(i);
                            // optLong returns 0 for an entry with no "id", and subscriberId is
                            // positive here, so such entries never match.
                            if (entry != null && entry.optLong("id") == subscriberId) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found) {
                        // Returns before any extra is removed, so the launch intent keeps
                        // subscriberId and the payment or notification flags on this path.
                        activity.openCard(subscriberId);
                        return;
                    }
                }
                // Removed so a later run of this branch with the same intent does not try to
                // switch accounts again.
                activity.getIntent().removeExtra("subscriberId");
                // A payment launch is taken when openPayment is true or kind is "expiry". It takes
                // precedence over the notifications route, and all four routing extras are cleared
                // so it happens once.
                if (activity.getIntent().getBooleanExtra("openPayment", false) || "expiry".equals(activity.getIntent().getStringExtra("kind"))) {
                    String[] expiryExtraKeys = { "openPayment", "kind", "openNotifications", "notificationId" };
                    for (String key : expiryExtraKeys) {
                        activity.getIntent().removeExtra(key);
                    }
                    // The home section is rendered first and the payment screen is started after
                    // it, so home is left beneath the payment screen.
                    activity.section = "home";
                    activity.renderSection();
                    ApiUtils.startPaymentActivity(activity, false);
                } else {
                    // kind is cleared on this path too. The notifications section is chosen if
                    // either openNotifications is true or any notificationId extra is present,
                    // whatever its value.
                    activity.getIntent().removeExtra("kind");
                    if (activity.getIntent().getBooleanExtra("openNotifications", false) || activity.getIntent().hasExtra("notificationId")) {
                        activity.section = "notifications";
                        activity.getIntent().removeExtra("openNotifications");
                        activity.getIntent().removeExtra("notificationId");
                    }
                    activity.renderSection();
                }
                return;
            }
            case 1: {
                // The reply may arrive after the user has left the technicians page. In that case
                // nothing is drawn.
                if ("technicians".equals(activity.section)) {
                    activity.showPage("الفنيون", "فنيو التركيب والصيانة في مجموعتك", false, true);
                    JSONArray technicians = response.getJSONArray("technicians");
                    // The raw array is kept on the activity as pendingQueue for use outside this
                    // method.
                    activity.pendingQueue = technicians;
                    activity.ui.addDangerButton(activity.content, "طلب زيارة فني", R.drawable.ic_dealer_technician, new MainActions(activity, 21));
                    activity.ui.addRowItem(activity.content, R.drawable.ic_assignment, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, "طلبات الزيارة", "تابع حالة طلباتك والفني المعيّن", null, 0, new MainActions(activity, 22));
                    // With no technicians, the empty state replaces the search field and list. The
                    // two action rows above are shown either way.
                    if (technicians.length() == 0) {
                        activity.ui.addEmptyState(activity.content, R.drawable.ic_dealer_technician, "لا يوجد فنيون مسجّلون حاليًا", "تواصل مع موزعك أو نقطة البيع الأقرب لك.");
                    } else {
                        InputField input = activity.ui.addInputField(activity.content, "البحث", "المنطقة أو اسم الفني", 1, R.drawable.ic_search, false);
                        LinearLayout listContainer = activity.ui.createVerticalLayout();
                        activity.content.addView(listContainer, activity.ui.createTopMarginParams(4));
                        // The task holds the list container, the search input and the full array.
                        // It is wired to the input's text changes through the watcher and also run
                        // once right away, so the list has content before any typing.
                        ActionTask filterRunnable = new ActionTask(activity, listContainer, input, technicians, 7);
                        TextWatcherAdapter watcher = new TextWatcherAdapter(3, filterRunnable);
                        ((EditText) input.editText).addTextChangedListener(watcher);
                        filterRunnable.run();
                        activity.ui.animateChildrenIn(activity.content);
                    }
                }
                return;
            }
            case 2: {
                // Unlike cases 1 and 6, this page is drawn without checking activity.section.
                activity.showPage("مركز الإشعارات", "تنبيهات اشتراكك وكل جديد من الواحة", false, true);
                JSONArray items = response.getJSONArray("notifications");
                // The loop below runs zero times on an empty array, so the empty state is the only
                // content added.
                if (items.length() == 0) {
                    activity.ui.addEmptyState(activity.content, R.drawable.ic_notifications, "ما عندكش إشعارات جديدة حاليًا.", "سنخبرك هنا بتنبيهات اشتراكك وعروض الواحة.");
                }
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject n = items.getJSONObject(i);
                    // title, body and created_at are required. A missing one throws and stops the
                    // list at that item.
                    String title = n.getString("title");
                    String body = n.getString("body");
                    String date = n.getString("created_at");
                    // isNull is true both when read_at is JSON null and when the key is absent, so
                    // either counts as unread.
                    boolean unread = n.isNull("read_at");
                    LinearLayout item = activity.ui.createHorizontalLayout();
                    // Keeps the badge at the top when the text wraps onto several lines.
                    item.setGravity(Gravity.TOP);
                    // Unread items get the surface fill with an accent border. Read ones get the
                    // page background with the ordinary border.
                    item.setBackground(activity.ui.createRoundedDrawable(20.0f, unread ? ThemeLayoutHelper.surfaceColor : ThemeLayoutHelper.pageBackgroundColor, unread ? ThemeLayoutHelper.accentColor : ThemeLayoutHelper.borderColor));
                    item.setPadding(activity.ui.dpToPx(14.0f), activity.ui.dpToPx(14.0f), activity.ui.dpToPx(14.0f), activity.ui.dpToPx(14.0f));
                    item.addView(activity.ui.createIconBadge(R.drawable.ic_notifications, unread ? -1 : ThemeLayoutHelper.mutedTextColor, unread ? -8703018 : ThemeLayoutHelper.dividerColor, 42, 21, true));
                    LinearLayout textCol = activity.ui.createVerticalLayout();
                    LinearLayout topRow = activity.ui.createHorizontalLayout();
                    TextView titleView = activity.ui.createTextView(title, 15.5f, ThemeLayoutHelper.textColor, true);
                    // The weighted params let the title take the free width, so the "new" chip
                    // stays at the row's end.
                    topRow.addView(titleView, ThemeLayoutHelper.createWeightedParams());
                    if (unread) {
                        topRow.addView(activity.ui.createChip(ThemeLayoutHelper.successColor, ThemeLayoutHelper.successTintColor, "جديد"));
                    }
                    textCol.addView(topRow);
                    TextView bodyView = activity.ui.createTextView(body, 14.0f, ThemeLayoutHelper.textColor, false);
                    bodyView.setAlpha(0.85f);
                    textCol.addView(bodyView, activity.ui.createTopMarginParams(4));
                    LinearLayout bottomRow = activity.ui.createHorizontalLayout();
                    TextView dateView = activity.ui.createTextView(date, 12.0f, ThemeLayoutHelper.mutedTextColor, false);
                    bottomRow.addView(dateView, ThemeLayoutHelper.createWeightedParams());
                    if (unread) {
                        TextView markReadView = activity.ui.createTextView("تحديد كمقروء", 12.5f, ThemeLayoutHelper.primaryColor, true);
                        markReadView.setPadding(activity.ui.dpToPx(10.0f), activity.ui.dpToPx(6.0f), activity.ui.dpToPx(10.0f), activity.ui.dpToPx(6.0f));
                        markReadView.setBackground(ThemeLayoutHelper.createRippleDrawable(activity.ui.createRoundedDrawable(40.0f, ThemeLayoutHelper.accentColor, 0), 861607592));
                        // The mark-as-read action is bound to this notification's own JSON object.
                        // It is offered only for unread items.
                        activity.ui.setClickFeedback(markReadView, new MainActionRunnable(activity, n, 2));
                        bottomRow.addView(markReadView);
                    }
                    textCol.addView(bottomRow, activity.ui.createTopMarginParams(8));
                    // The weighted text column fills the space beside the fixed-size badge. Its
                    // start margin sets it apart from the badge in either layout direction.
                    ViewGroup.MarginLayoutParams textParams = ThemeLayoutHelper.createWeightedParams();
                    textParams.setMarginStart(activity.ui.dpToPx(12.0f));
                    item.addView(textCol, textParams);
                    activity.content.addView(item, activity.ui.createTopMarginParams(12));
                }
                activity.ui.animateChildrenIn(activity.content);
                return;
            }
            case 3: {
                // Clears the pending key and signature plus the saved payload before switching to
                // the visits section and re-rendering it. The server's message, or a fallback, is
                // shown through showError.
                activity.pendingKey = "";
                activity.pendingSignature = "";
                activity.lastPayload = null;
                activity.section = "visits";
                activity.renderSection();
                activity.showError(response.optString("message", "تم إرسال طلب الزيارة."));
                return;
            }
            case 4: {
                JSONArray requests = response.getJSONArray("requests");
                // An empty list shows a message and builds no dialog.
                if (requests.length() == 0) {
                    activity.showError("لا توجد بلاغات سابقة.");
                } else {
                    LinearLayout listContainer = activity.ui.createVerticalLayout();
                    listContainer.addView(activity.ui.createTextView("بلاغاتي", 20.0f, ThemeLayoutHelper.textColor, true));
                    listContainer.addView(activity.ui.createTextView("حالة بلاغات الأعطال ومتابعتها", 13.0f, ThemeLayoutHelper.mutedTextColor, false));
                    for (int i = 0; i < requests.length(); ++i) {
                        JSONObject r = requests.getJSONObject(i);
                        // optString returns "" for a missing status or kind. Such a request is
                        // then labelled as a fault and shown as done.
                        String status = r.optString("status");
                        boolean isRenewal = r.optString("kind").equals("renewal");
                        LinearLayout item = activity.ui.createHorizontalLayout();
                        item.setPadding(activity.ui.dpToPx(12.0f), activity.ui.dpToPx(12.0f), activity.ui.dpToPx(12.0f), activity.ui.dpToPx(12.0f));
                        item.setBackground(activity.ui.createRoundedDrawable(16.0f, ThemeLayoutHelper.surfaceColor, ThemeLayoutHelper.borderColor));
                        item.addView(activity.ui.createIconBadge(isRenewal ? R.drawable.ic_cash : R.drawable.ic_dealer_technician, isRenewal ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.highlightColor, isRenewal ? ThemeLayoutHelper.accentColor : ThemeLayoutHelper.warnColor, 40, 20, true));
                        LinearLayout textCol = activity.ui.createVerticalLayout();
                        textCol.addView(activity.ui.createTextView(isRenewal ? "طلب تجديد" : "بلاغ عطل", 14.5f, ThemeLayoutHelper.textColor, true));
                        TextView idView = activity.ui.createTextView("#" + r.getString("id"), 12.0f, ThemeLayoutHelper.mutedTextColor, false);
                        // Keeps the "#" ahead of the digits inside the right-to-left layout.
                        idView.setTextDirection(View.TEXT_DIRECTION_LTR);
                        textCol.addView(idView);
                        ViewGroup.MarginLayoutParams textParams = ThemeLayoutHelper.createWeightedParams();
                        textParams.setMarginStart(activity.ui.dpToPx(10.0f));
                        item.addView(textCol, textParams);
                        boolean isPending = status.equals("pending");
                        boolean isInProgress = status.equals("in_progress");
                        // pending maps to the "new" label and in_progress to "being followed".
                        // Every other value, including unknown ones, maps to "followed up".
                        String statusLabel = isPending ? "جديد" : (isInProgress ? "قيد المتابعة" : "تمت المتابعة");
                        int chipBgColor = isPending ? ThemeLayoutHelper.highlightColor : (isInProgress ? ThemeLayoutHelper.primaryColor : ThemeLayoutHelper.successColor);
                        int chipTextColor = isPending ? ThemeLayoutHelper.warnColor : (isInProgress ? ThemeLayoutHelper.accentColor : ThemeLayoutHelper.successTintColor);
                        item.addView(activity.ui.createChip(chipBgColor, chipTextColor, statusLabel));
                        listContainer.addView(item, activity.ui.createTopMarginParams(10));
                    }
                    // The dialog is built from the container before the close button is appended.
                    // The button still lands inside the dialog, because it is added to that same
                    // container.
                    Dialog dialog = activity.ui.createDialog(listContainer);
                    // The click listener on the view returned by addSecondaryButton is set to
                    // dismiss this dialog.
                    activity.ui.addSecondaryButton(listContainer, "إغلاق", 0, new DialogRunnable(6)).setOnClickListener(new DismissClickListener(dialog, 0));
                    dialog.show();
                }
                return;
            }
            case 5: {
                // Clears the pending key and signature, then reports the request id. A reply
                // without data.requestId throws before the message is shown.
                activity.pendingKey = "";
                activity.pendingSignature = "";
                activity.showError("تم تسجيل طلبك رقم " + response.getJSONObject("data").getString("requestId"));
                return;
            }
            case 6: {
                // As with technicians, nothing is drawn if the user has already left the visits
                // page.
                if ("visits".equals(activity.section)) {
                    activity.showPage("طلبات الزيارة", "تابع حالة طلبك والفني المعيّن", false, true);
                    activity.ui.addDangerButton(activity.content, "طلب زيارة جديد", R.drawable.ic_dealer_technician, new MainActions(activity, 23));
                    JSONArray visits = response.getJSONArray("visits");
                    if (visits.length() == 0) {
                        activity.ui.addEmptyState(activity.content, R.drawable.ic_assignment, "لا توجد طلبات زيارة بعد", "اطلب فنيًا للتركيب أو الصيانة وسيتواصل معك.");
                    }
                    for (int i = 0; i < visits.length(); ++i) {
                        JSONObject visit = visits.getJSONObject(i);
                        LinearLayout card = activity.ui.addCard(activity.content, 12);
                        LinearLayout headerRow = activity.ui.createHorizontalLayout();
                        TextView kindView = activity.ui.createTextView(visit.optString("kindLabel"), 16.0f, ThemeLayoutHelper.textColor, true);
                        headerRow.addView(kindView, ThemeLayoutHelper.createWeightedParams());
                        String status = visit.optString("status");
                        // The chip colour follows status: new, done and cancelled each have their
                        // own pair. Any other status, such as assigned, uses the primary pair.
                        int chipBgColor = "new".equals(status) ? ThemeLayoutHelper.highlightColor : ("done".equals(status) ? ThemeLayoutHelper.successColor : ("cancelled".equals(status) ? ThemeLayoutHelper.mutedTextColor : ThemeLayoutHelper.primaryColor));
                        int chipTextColor = "new".equals(status) ? ThemeLayoutHelper.warnColor : ("done".equals(status) ? ThemeLayoutHelper.successTintColor : ("cancelled".equals(status) ? ThemeLayoutHelper.dividerColor : ThemeLayoutHelper.accentColor));
                        headerRow.addView(activity.ui.createChip(chipBgColor, chipTextColor, visit.optString("statusLabel")));
                        card.addView(headerRow, activity.ui.createTopMarginParams(0));
                        card.addView(activity.ui.createTextView(visit.optString("address") + " • " + visit.optString("preferredTime"), 13.0f, ThemeLayoutHelper.mutedTextColor, false), activity.ui.createTopMarginParams(4));
                        card.addView(activity.ui.createTextView("أُرسل في " + visit.optString("createdAt"), 12.0f, ThemeLayoutHelper.outlineColor, false), activity.ui.createTopMarginParams(2));
                        // optJSONObject returns null when technician is absent or not an object,
                        // which selects the waiting branch below.
                        JSONObject tech = visit.optJSONObject("technician");
                        if (tech != null) {
                            TextView techView = activity.ui.createTextView("الفني: " + tech.optString("name"), 14.5f, ThemeLayoutHelper.textColor, true);
                            card.addView(techView, activity.ui.createTopMarginParams(10));
                            String phone = tech.optString("phone");
                            // The call button appears only while the visit is open. A closed visit
                            // with a technician shows just the name.
                            if (visit.optBoolean("open")) {
                                activity.ui.addSecondaryButton(card, TextFormatter.join("اتصال بالفني  •  ", phone), R.drawable.ic_phone, new ContactIntentRunnable(activity, phone, 0));
                            }
                        } else if (visit.optBoolean("open")) {
                            TextView waitingView = activity.ui.createTextView("بانتظار تعيين فني من الموزع", 13.5f, ThemeLayoutHelper.highlightColor, true);
                            card.addView(waitingView, activity.ui.createTopMarginParams(10));
                        }
                        String dealerNote = visit.optString("dealerNote");
                        // optString yields "" for a missing dealerNote, so the note line is
                        // omitted.
                        if (!dealerNote.isEmpty()) {
                            TextView noteView = activity.ui.createTextView("ملاحظة: " + dealerNote, 13.0f, ThemeLayoutHelper.textColor, false);
                            card.addView(noteView, activity.ui.createTopMarginParams(6));
                        }
                        // Cancelling is offered only for new or assigned visits. The cancel action
                        // receives this visit's JSON object.
                        if ("new".equals(status) || "assigned".equals(status)) {
                            TextView cancelView = activity.ui.createTextView("إلغاء الطلب", 14.0f, ThemeLayoutHelper.dangerColor, true);
                            cancelView.setGravity(Gravity.CENTER);
                            cancelView.setPadding(0, activity.ui.dpToPx(10.0f), 0, activity.ui.dpToPx(2.0f));
                            activity.ui.setClickFeedback(cancelView, new MainActionRunnable(activity, visit, 3));
                            card.addView(cancelView, activity.ui.createTopMarginParams(6));
                        }
                    }
                    activity.ui.animateChildrenIn(activity.content);
                }
                return;
            }
            case 8: {
                // Only re-renders the current section from activity state. The reply's content is
                // not read.
                activity.renderSection();
                return;
            }
            default: {
                activity.renderSection();
                // The default branch serves every kind without its own case. The message falls
                // back to a fixed cancellation text when the reply has no "message".
                activity.ui.showToast(response.optString("message", "تم الإلغاء"));
            }
        }
    }

    @Override
    public boolean isBusy() {
        // Reads the activity's flag on every call rather than caching it, so the answer tracks the
        // activity's current state.
        return activity.busy;
    }

}
