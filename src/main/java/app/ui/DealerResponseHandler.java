/*
 * Turns a parsed JSON server response into dealer-app screens, choosing the branch by the integer
 * mode fixed at construction. submit reads the arrays or objects each branch needs, then either
 * builds a page into the activity's content view through its ui helper or hands the data to an
 * activity method such as showHome, showSubscriber or showTechnicians. Form branches wire pickers
 * and submit tasks to small shared int arrays, so the index a picker stores is the one the task
 * reads later. Follow-up branches show the server's message and then navigate, and mode 15 issues
 * a new request handled by a fresh mode-4 handler.
 */
package app.ui;

import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import action.DialogRunnable;
import app.form.InputField;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.R;
import ly.lsat.subscriber.TokenSyncJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one request: its mode picks the submit branch, and busy state and messages are delegated
 * to the owning activity.
 */
public final class DealerResponseHandler implements BusyCheck, RequestSender {
   public final DealerActivity activity;
   /**
    * Selects the submit branch; 3 to 19 have explicit cases and every other value falls through to
    * the default branch.
    */
   public final int mode;
   public DealerResponseHandler(DealerActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   /**
    * Required keys are read with getJSONArray or getJSONObject, so a missing one throws
    * JSONException out of submit; per-item fields use optString, so a missing field becomes an
    * empty string or the given fallback such as "—".
    */
   @Override
   public void submit(JSONObject data) throws JSONException {
      DealerActivity act = activity;
      switch(mode) {
         case 3:
            act.currentScreen = "history";
            // The page is shown before "history" is read, so the header and back task are already
            // in place when rows are appended to act.content.
            act.showPage("آخر العمليات", "آخر 30 عملية مسجلة لحساب الموزع", false, new DealerActionTask(act, 9));
            JSONArray history = data.getJSONArray("history");
            // An empty array adds only the empty-state view; the loop then runs zero times and the
            // animation still runs over that single child.
            if (history.length() == 0) {
               act.ui.addEmptyState(act.content, R.drawable.ic_history, "لا توجد عمليات سابقة.", null);
            }
            for (int i = 0; i < history.length(); i++) {
               JSONObject item = history.getJSONObject(i);
               LinearLayout row = act.ui.createHorizontalLayout();
               row.setGravity(Gravity.TOP);
               // Each entry is a rounded card row: icon badge on one side, a weighted text column
               // on the other.
               row.setBackground(act.ui.createRoundedDrawable(20.0F, ThemeLayoutHelper.cardColor, ThemeLayoutHelper.strokeColor));
               row.setPadding(act.ui.dpToPx(14.0F), act.ui.dpToPx(14.0F), act.ui.dpToPx(14.0F), act.ui.dpToPx(14.0F));
               View icon = act.ui.createIconBadge(R.drawable.ic_cash, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, 42, 21, true);
               row.addView(icon);
               ViewGroup textCol = act.ui.createVerticalLayout();
               LinearLayout nameRow = act.ui.createHorizontalLayout();
               TextView nameText = act.ui.createTextView(item.optString("party"), 15.0F, ThemeLayoutHelper.textColor, true);
               nameText.setMaxLines(1);
               nameText.setEllipsize(TextUtils.TruncateAt.END);
               nameRow.addView(nameText, ThemeLayoutHelper.createWeightedParams());
               // The cost is prefixed with a minus sign, and "—" is passed to formatCurrency when
               // dealerCost is absent; forcing left-to-right direction keeps the sign in front of
               // the digits inside a right-to-left layout.
               TextView costView = act.ui.createTextView("−" + ThemeLayoutHelper.formatCurrency(item.optString("dealerCost", "—")), 14.5F, ThemeLayoutHelper.textSecondaryColor, true);
               costView.setTextDirection(View.TEXT_DIRECTION_LTR);
               nameRow.addView(costView);
               textCol.addView(nameRow);
               textCol.addView(act.ui.createTextView(item.optString("kind") + " · " + item.optString("card", "—"), 13.0F, ThemeLayoutHelper.textColor, false), act.ui.createTopMarginParams(2));
               // The expiry line is added only when the key exists, so entries without a renewal
               // date get one line fewer.
               if (item.has("newExpiry")) {
                  textCol.addView(act.ui.createTextView("الانتهاء: " + ThemeLayoutHelper.formatDate(item.optString("newExpiry")), 12.5F, ThemeLayoutHelper.successColor, true), act.ui.createTopMarginParams(2));
               }

               textCol.addView(act.ui.createTextView(item.optString("date") + " · " + item.optString("ref"), 11.5F, ThemeLayoutHelper.mutedTextColor, false), act.ui.createTopMarginParams(4));
               // The weighted params let the text column take the remaining width, and the start
               // margin keeps 12dp between it and the icon.
               ViewGroup.MarginLayoutParams colLp = ThemeLayoutHelper.createWeightedParams();
               colLp.setMarginStart(act.ui.dpToPx(12.0F));
               row.addView(textCol, colLp);
               act.content.addView(row, act.ui.createTopMarginParams(10));
            }

            act.ui.animateChildrenIn(act.content);
            break;
         case 4:
            // "requests" is read before showPage, so a response without it throws before the
            // screen changes.
            JSONArray requests = data.getJSONArray("requests");
            act.currentScreen = "ops";
            act.showPage("طلب رصيد", "أرسل طلبك للإدارة، ولا يُضاف الرصيد إلا بعد اعتماده", true, new DealerActionTask(act, 9));
            LinearLayout requestCard = act.ui.addCard(act.content, 8);
            InputField requestAmount = act.ui.addInputField(requestCard, "المبلغ (د.ل)", "0.00", 8194, R.drawable.ic_smart_card, true);
            // Labels and keys are parallel arrays: label i is shown, and key i is what the request
            // sends.
            String[] methodLabels = {"نقداً", "تحويل بنكي", "شيك", "أخرى"};
            String[] methodKeys = {"cash", "bank", "check", "other"};
            // One-element array starting at 0, matching the initial button text and key "cash";
            // the picker and TransferRequestTask share this same array, so the choice the picker
            // stores is the one the task reads.
            int[] methodIdx = {0};
            TextView methodSpinner = act.ui.addSecondaryButton(requestCard, "طريقة السداد: نقداً", R.drawable.ic_dealer, new DialogRunnable(3));
            methodSpinner.setOnClickListener(new OptionPickerListener(act, methodLabels, methodIdx, methodSpinner, 2));
            InputField requestDueDate = act.ui.addInputField(requestCard, "موعد السداد المتوقع (اختياري)", "YYYY-MM-DD", 1, R.drawable.ic_calendar, false);
            InputField requestNote = act.ui.addInputField(requestCard, "ملاحظة (اختيارية)", "", 1, 0, false);
            // The id is generated once per page build and captured by the task, so repeated taps
            // on the same page reuse it; only rebuilding the page yields a new id.
            String requestId = DealerActivity.newRequestId();
            act.ui.addDangerButton(act.content, "إرسال الطلب", R.drawable.ic_check_circle, new TransferRequestTask(act, requestAmount, requestId, methodKeys, methodIdx, requestDueDate, requestNote));
            // The section header appears only when there is at least one previous request.
            if (requests.length() > 0) {
               act.ui.addSectionHeader(act.content, "طلباتك الأخيرة");
            }

            for (int i = 0; i < requests.length(); i++) {
               JSONObject item = requests.getJSONObject(i);
               // Title joins the formatted amount and the reference, e.g. amount "100" and ref
               // "R7" give formatCurrency("100") + " • R7".
               String title = ThemeLayoutHelper.formatCurrency(item.optString("amount")) + " • " + item.optString("ref");
               String createdAt = item.optString("createdAt");
               String state = item.optString("state");
               // Server state keys are shown with their Arabic labels; unknown keys are shown as-is
               switch (state) {
                  case "funded":
                     state = "تم الشحن";
                     break;
                  case "rejected":
                     state = "مرفوض";
                     break;
                  case "new":
                     state = "جديد";
                     break;
                  case "cancelled":
                     state = "ملغى";
                     break;
                  case "approved":
                     state = "معتمد";
                     break;
                  default:
                     break;
               }
               // Each request becomes a row with the creation time as subtitle and the mapped
               // state label as trailing text.
               act.ui.addRowItem(act.content, R.drawable.ic_cash, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, title, createdAt, state, ThemeLayoutHelper.mutedTextColor, new DialogRunnable(3));
            }

            act.ui.animateChildrenIn(act.content);
            break;
         case 5:
            act.currentScreen = "add";
            act.showPage("إضافة مشترك جديد", "تسجيل المشترك وتفعيل الباقة", true, new DealerActionTask(act, 9));
            JSONArray packs = data.getJSONArray("packs");
            JSONArray towers = data.getJSONArray("towers");
            // The form needs both lists; if either is empty, only the empty-state message is
            // added.
            if (packs.length() != 0 && towers.length() != 0) {
               LinearLayout card = act.ui.addCard(act.content, 8);
               final InputField nameInput = act.ui.addInputField(card, "اسم المشترك", "الاسم الكامل", 8193, R.drawable.ic_user, false);
               final InputField firstCardInput = act.ui.addInputField(card, "رقم الكرت", "000000", 2, R.drawable.ic_subscriber_channels, true);
               // Camera scanning is offered only when the availability check succeeds
               if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act) == ConnectionResult.SUCCESS) {
                  // The scan button writes into firstCardInput through LookupTask, so the confirm
                  // field still has to be filled separately.
                  act.ui.addSecondaryButton(card, "قراءة الرقم بالكاميرا", R.drawable.ic_visibility, new LookupTask(act, firstCardInput, 2));
               }

               final InputField confirmCardInput = act.ui.addInputField(card, "تأكيد رقم الكرت", "أعد كتابة رقم الكرت", 2, R.drawable.ic_subscriber_channels, true);
               final InputField phoneInput = act.ui.addInputField(card, "رقم الهاتف (إجباري)", "09xxxxxxxx", 3, R.drawable.ic_payment, true);
               ((EditText) nameInput.editText).setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
               ((EditText) firstCardInput.editText).setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
               ((EditText) confirmCardInput.editText).setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
               ((EditText) phoneInput.editText).setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
               // Shared selection state: [0] tower index, [1] pack index
               final int[] selectedIdx = new int[]{-1, -1};
               // Name arrays follow the JSON order, so an index chosen in a picker maps straight
               // back to the same element of towers or packs.
               final String[] towerNames = new String[towers.length()];
               final String[] packNames = new String[packs.length()];

               for(int i = 0; i < towers.length(); ++i) {
                  towerNames[i] = towers.getJSONObject(i).optString("name");
               }

               for(int i = 0; i < packs.length(); ++i) {
                  JSONObject p = packs.getJSONObject(i);
                  // Pack label is name, day count and formatted dealer price, e.g. name "Gold",
                  // days 30, price "50" give "Gold — 30 يوم — " + formatCurrency("50"); a missing
                  // days value shows as 0.
                  packNames[i] = p.optString("name") + " — " + p.optInt("days") + " يوم — " + ThemeLayoutHelper.formatCurrency(p.optString("dealer_price"));
               }

               TextView towerSpinner = act.ui.addSecondaryButton(card, "اختر البرج", R.drawable.ic_tower, new DialogRunnable(3));
               // Tower and pack pickers share selectedIdx, which starts at -1 in both slots to
               // mean nothing chosen yet.
               towerSpinner.setOnClickListener(new OptionPickerListener(act, towerNames, selectedIdx, towerSpinner, 0));
               TextView packSpinner = act.ui.addSecondaryButton(card, "اختر باقة التفعيل", R.drawable.ic_subscriber_channels, new DialogRunnable(3));
               packSpinner.setOnClickListener(new OptionPickerListener(act, packNames, selectedIdx, packSpinner, 1));
               act.ui.addInfoCard(act.content, R.drawable.ic_info, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, null, "ستراجع بيانات المشترك والتكلفة قبل تأكيد الخصم والتفعيل.");
               // The submit task receives the same selectedIdx and the raw towers and packs
               // arrays, so it resolves the chosen entries itself at tap time.
               act.ui.addDangerButton(act.content, "معاينة التفعيل", R.drawable.ic_check_circle, new FormSubmitTask(act, nameInput, firstCardInput, confirmCardInput, phoneInput, selectedIdx, towers, packs));
               act.ui.animateChildrenIn(act.content);
            } else {
               act.ui.addEmptyState(act.content, R.drawable.ic_info, "لا توجد باقات تفعيل أو أبراج متاحة.", "تواصل مع الإدارة لإعدادها ضمن مجموعتك.");
            }
            break;
         case 6:
            // The dealer profile is stored on the activity before showHome, so the home screen is
            // built from this response.
            act.dealerInfo = data.getJSONObject("data");
            TokenSyncJob.scheduleSync(act);
            act.showHome();
            // The extra is removed before the payment screen opens, so a later mode-6 response
            // delivered to the same intent does not open it again.
            if (act.getIntent().getBooleanExtra("openTopUp", false)) {
               act.getIntent().removeExtra("openTopUp");
               ApiUtils.startPaymentActivity(act, true);
            }
            break;
         case 7:
            JSONArray dealers = data.getJSONArray("dealers");
            act.currentScreen = "ops";
            act.showPage("تحويل رصيد", "من رصيدك إلى موزع آخر في مجموعتك", true, new DealerActionTask(act, 9));
            // With no other dealers the page shows only the empty state and stops here, so no
            // picker or button is built.
            if (dealers.length() == 0) {
               act.ui.addEmptyState(act.content, R.drawable.ic_dealer, "لا يوجد موزع نشط آخر في مجموعتك.", null);
               act.ui.animateChildrenIn(act.content);
               break;
            }

            final LinearLayout transferCard = act.ui.addCard(act.content, 8);
            final String[] dealerNames = new String[dealers.length()];

            for(int i = 0; i < dealers.length(); ++i) {
               dealerNames[i] = dealers.getJSONObject(i).optString("name");
            }

            // -1 means no recipient chosen; the picker writes the chosen index here and the
            // transfer task reads it against both dealers and dealerNames, whose orders match.
            final int[] dealerIdx = new int[]{-1};
            TextView dealerSpinner = act.ui.addSecondaryButton(transferCard, "اختر الموزع المستلم", R.drawable.ic_dealer, new DialogRunnable(3));
            dealerSpinner.setOnClickListener(new OptionPickerListener(act, dealerNames, dealerIdx, dealerSpinner, 3));
            InputField transferAmount = act.ui.addInputField(transferCard, "المبلغ (د.ل)", "0.00", 8194, R.drawable.ic_smart_card, true);
            InputField transferNote = act.ui.addInputField(transferCard, "ملاحظة (اختيارية)", "سبب التحويل", 1, 0, false);
            // As with credit requests, one id per page build is shared by every tap of the confirm
            // button.
            String transferRequestId = DealerActivity.newRequestId();
            act.ui.addDangerButton(act.content, "تأكيد التحويل", R.drawable.ic_check_circle, new TransferRequestTask(act, dealerIdx, transferAmount, transferRequestId, dealers, transferNote, dealerNames));
            act.ui.animateChildrenIn(act.content);
            break;
         case 8:
            JSONArray renewals = data.getJSONArray("renewals");
            act.currentScreen = "ops";
            act.showPage("إرجاع تجديد اليوم", "يُرجع المبلغ لرصيدك ويُلغى التمديد، لتجديد اليوم فقط", true, new DealerActionTask(act, 9));
            if (renewals.length() == 0) {
               act.ui.addEmptyState(act.content, R.drawable.ic_schedule, "لا توجد تجديدات قابلة للإرجاع اليوم.", null);
               act.ui.animateChildrenIn(act.content);
               break;
            }

            // Every renewal becomes a tappable row whose DealerItemTask holds the full JSON item,
            // so the action has access to every field of the entry, not just what the row shows.
            for(int i = 0; i < renewals.length(); ++i) {
               JSONObject item = renewals.getJSONObject(i);
               act.ui.addRowItem(act.content, R.drawable.ic_cash, ThemeLayoutHelper.errorColor, ThemeLayoutHelper.chipColor, item.optString("party") + " · " + item.optString("card"), item.optString("kind"), ThemeLayoutHelper.formatCurrency(item.optString("dealerCost")), ThemeLayoutHelper.mutedTextColor, new DealerItemTask(act, item, 2));
            }

            act.ui.animateChildrenIn(act.content);
            break;
         case 9:
            act.showSubscriber(data.getJSONObject("subscriber"));
            break;
         case 10:
            act.showVisits(data.getJSONArray("visits"), data.getJSONArray("technicians"));
            break;
         case 11:
            JSONArray subscribers = data.getJSONArray("subscribers");
            // Exactly one match opens that subscriber directly; any other count, including zero,
            // shows a list page whose subtitle carries the count.
            if (subscribers.length() == 1) {
               act.showSubscriber(subscribers.getJSONObject(0));
            } else {
               act.currentScreen = "search";
               // E.g. three matches give the subtitle "3 كروت مسجّلة على نفس الهاتف"; each row's
               // task carries its own subscriber object.
               act.showPage("كروت هذا الرقم", subscribers.length() + " كروت مسجّلة على نفس الهاتف", false, new DealerActionTask(act, 2));

               for(int i = 0; i < subscribers.length(); ++i) {
                  JSONObject item = subscribers.getJSONObject(i);
                  act.ui.addRowItem(act.content, R.drawable.ic_smart_card, ThemeLayoutHelper.primaryColor, ThemeLayoutHelper.accentColor, item.optString("name"), "كرت " + item.optString("card_no") + " • ينتهي " + item.optString("expires_on"), null, 0, new DealerItemTask(act, item, 3));
               }

               act.ui.animateChildrenIn(act.content);
            }
            break;
         case 12:
            JSONObject res = data.getJSONObject("result");
            // Follow-up branches read the message from the nested "result" object, falling back to
            // a fixed text when it has none, and then return home.
            act.showMessage(res.optString("message", "تم الاستبدال."));
            act.showHome();
            break;
         case 13:
            act.showTechnicians(data.getJSONArray("technicians"));
            break;
         case 14:
            DealerActivity.showQuote(act, data);
            break;
         case 15:
            JSONObject res15 = data.getJSONObject("result");
            act.showMessage(res15.optString("message", "تم إرسال الطلب."));
            // A new request rebuilds the credit-request page through a mode-4 handler, which also
            // refreshes the recent-requests list and issues a new request id.
            act.request("credit-list", null, new DealerResponseHandler(act, 4));
            break;
         case 16:
            JSONObject res16 = data.getJSONObject("result");
            act.showMessage(res16.optString("message", "تم التحويل."));
            act.showHome();
            break;
         case 17:
            // Technician and visit branches read "message" from the top level of the response
            // rather than from "result".
            act.ui.showToast(data.optString("message", "تم الحفظ"));
            act.showTechnicians(data.getJSONArray("technicians"));
            break;
         case 18:
            act.showVisits(data.getJSONArray("visits"), data.getJSONArray("technicians"));
            act.ui.showToast(data.optString("message", "تم الحفظ"));
            break;
         case 19:
            JSONObject res19 = data.getJSONObject("result");
            act.showMessage(res19.optString("message", "تم الإرجاع."));
            act.showHome();
            break;
         // Any mode without its own case lands here, so the response must carry a "technicians"
         // array or submit throws.
         default:
            act.ui.showToast(data.optString("message", "تم الحذف"));
            act.showTechnicians(data.getJSONArray("technicians"));
      }

   }

   @Override
   public boolean isBusy() {
      // Reports the activity's busy flag, so every handler bound to the same activity sees the
      // same state.
      return this.activity.busy;
   }

   /**
    * Forwards to the activity so messages appear the same way as those shown from submit.
    */
   public void showMessage(String message) {
      this.activity.showMessage(message);
   }
}
