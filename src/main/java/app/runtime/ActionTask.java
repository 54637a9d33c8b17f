/*
 * Bundles many small callbacks into one Runnable. The kind field picks a branch of run, and that
 * branch casts the four Object slots to the types it expects, so a caller must fill each slot with
 * the matching type or run fails with ClassCastException. Most branches build or update views on
 * an activity, check user input, and hand a JSON body to that page's own request, dialog or submit
 * method. One branch instead releases an AudioTrack and lowers the pending-release count shared
 * through ConfirmCallback. Any kind without its own case builds the payment review sheet.
 */
package app.runtime;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Handler;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.UnrecoverableKeyException;
import java.util.function.Consumer;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.DealerActivity;
import ly.lsat.subscriber.DirectoryActivity;
import ly.lsat.subscriber.MainActivity;
import ly.lsat.subscriber.PaymentActivity;
import ly.lsat.subscriber.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio.SinkListener;
import app.form.DeferredAction;
import app.form.InputField;
import androidx.media3.common.Player;
import selection.SelectionState;
import app.ui.ApiClient;
import app.ui.BiometricLock;
import app.ui.BiometricLoginStore;
import app.ui.ContactIntentRunnable;
import app.ui.DealerItemTask;
import app.ui.DealerResponseHandler;
import app.ui.EncryptedSessionStore;
import app.ui.MainActionRunnable;
import app.ui.PaymentConfirmHandler;
import app.ui.ThemeLayoutHelper;

/**
 * Runs one of several small UI and audio actions, chosen by {@code kind},
 * on up to four stored values.
 */
public final class ActionTask implements Runnable {

    /**
     * Selects the branch in run. Only 0 to 8 have their own case; every other value, negative ones
     * included, runs the payment review branch.
     */
    public final int kind;
    /**
     * Their meaning changes with kind, and nothing checks them here, so a wrong type only shows up
     * as a cast failure once run executes.
     */
    public final Object first, second, third, fourth;

    public ActionTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // Each case casts its slots, does its work and returns, so no case falls through into the
        // next.
        switch (kind) {
            case 0: { // release an AudioTrack off-thread, then notify
                AudioTrack track = (AudioTrack) first;
                SinkListener sink = (SinkListener) second;
                Handler mainThread = (Handler) third;
                TrackSettings session = (TrackSettings) fourth;
                // Flush drops any queued audio before release frees the track. The finally block
                // runs even if either call throws, so the listener is still told and the count
                // still drops.
                try {
                    track.flush();
                    track.release();
                } finally {
                    // The listener is posted to only when one exists and its handler's looper
                    // thread is still alive. The session object goes along with the notification.
                    if (sink != null && mainThread.getLooper().getThread().isAlive()) {
                        mainThread.post(new DeferredAction(sink, 13, session));
                    }
                    // FailureTracker reads this same count under this lock to hold off its error
                    // deadline while releases are pending.
                    synchronized (ConfirmCallback.releaseLock) {
                        // With two releases pending, the first to finish takes the count to 1 and
                        // keeps the executor. The second takes it to 0, shuts the executor down
                        // and clears it.
                        if (--ConfirmCallback.refCount == 0) {
                            ConfirmCallback.releaseExecutor.shutdown();
                            ConfirmCallback.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
            case 1: { // biometric login: read the stored login
                Activity host = (Activity) first;
                String key = (String) second;
                @SuppressWarnings("unchecked")
                Consumer<JSONObject> resume = (Consumer<JSONObject>) third;
                ThemeLayoutHelper ui = (ThemeLayoutHelper) fourth;
                try {
                    // A null result is turned into an exception, so it reaches the generic failure
                    // branch below instead of resume.
                    JSONObject biometricLogin = BiometricLoginStore.readBiometricLogin(host, key);
                    if (biometricLogin == null) throw new IllegalStateException("missing");
                    resume.accept(biometricLogin);
                } catch (KeyPermanentlyInvalidatedException | UnrecoverableKeyException invalidated) {
                    BiometricLock.disableBiometric(host, key);
                    ui.showMessageDialog("تغيّرت إعدادات قفل الهاتف، لذلك أُلغي الدخول بالبصمة. سجّل دخولك بالبيانات مرة واحدة ثم فعّل البصمة من جديد.");
                } catch (Exception decodeFailure) {
                    ui.showMessageDialog("تعذر الدخول بالبصمة. سجّل دخولك بالبيانات هذه المرة.");
                }
                return;
            }
            case 2: { // volume slider: refresh label and progress, then apply the volume
                ChannelsActivity view = (ChannelsActivity) first;
                // The label switches only on an exact zero, so a volume of 0.001 still counts as
                // audible.
                String label = view.volume == 0f ? "تشغيل الصوت" : "كتم الصوت";
                ((TextView) second).setText(label);
                // The percent text and the slider progress both round volume times 100; for
                // example 0.456 gives 46.
                String percent = Math.round(view.volume * 100f) + "٪";
                ((TextView) third).setText(percent);
                int progress = Math.round(view.volume * 100f);
                ((SeekBar) fourth).setProgress(progress);
                Player player = view.player;
                if (player != null) {
                    player.setVolume(view.volume);
                }
                return;
            }
            case 3: { // package picker: ask the dealer for a quote
                JSONObject parsed = (JSONObject) second;
                JSONArray list = (JSONArray) third;
                SelectionState state = (SelectionState) fourth;
                DealerActivity page = (DealerActivity) first;
                page.getClass();
                try {
                    // The card number comes from card_no and the pack id from the list entry at
                    // the selected index. A missing key, or an index outside the list, throws and
                    // lands in the catch.
                    JSONObject payload = new JSONObject().put("card", parsed.getString("card_no")).put("packId", list.getJSONObject(state.selected).getInt("id"));
                    page.request("quote", payload, new DealerResponseHandler(page, 14));
                }
                catch (Exception ignored) {
                    // Every failure in the block, whatever its cause, is reported with this same
                    // message asking the user to pick a package.
                    page.showMessage("اختر الباقة.");
                }
                return;
            }
            case 4: { // resolve the selected technician name for a button label
                JSONObject fallback = (JSONObject) third;
                // Only the first element of the array is read, as the selected technician id.
                long technicianId = ((long[]) second)[0];
                String label = "اختر الفني";
                // The loop does not stop at a match, so if several entries share the id, the last
                // one's name wins.
                for (int i = 0; i < ((JSONArray) first).length(); i++) {
                    JSONObject entry = ((JSONArray) first).optJSONObject(i);
                    if (entry != null && entry.optLong("id") == technicianId) label = "الفني: " + entry.optString("name");
                }
                // The fallback name is used only when an id is set, nothing in the list matched
                // and a fallback exists. With id 0 the fallback is never used.
                if (technicianId != 0 && label.equals("اختر الفني") && fallback != null) label = "الفني: " + fallback.optString("name");
                ((TextView) fourth).setText(label);
                return;
            }
            case 5: { // refund: check the note, then ask for confirmation
                String requestKey = (String) third;
                JSONObject refundFields = (JSONObject) fourth;
                DealerActivity page = (DealerActivity) first;
                page.getClass();
                InputField noteField = (InputField) second;
                // The note is trimmed before the emptiness check, so whitespace alone counts as
                // empty. The same trimmed text goes into the body.
                if (noteField.text().trim().isEmpty()) page.showMessage("اكتب سبب الإرجاع.");
                else {
                    try {
                        // getLong throws if the invoice id is missing or not numeric. That shows
                        // the preparation error instead of the dialog.
                        JSONObject refundBody = new JSONObject().put("requestKey", requestKey).put("invoiceId", refundFields.getLong("id")).put("note", noteField.text().trim());
                        // Nothing is sent here. The body goes to a DealerItemTask of kind 7, which
                        // is given to the dialog as its action.
                        page.ui.showAlertDialog(R.drawable.v2_close, "تأكيد الإرجاع", "إرجاع تجديد الكرت " + refundFields.optString("card") + "؟", "إرجاع", "رجوع", new DealerItemTask(page, refundBody, 7));
                    }
                    catch (Exception dataError) {
                        page.showMessage("تعذر تجهيز الإرجاع.");
                    }
                }
                return;
            }
            case 6: { // directory load completed: store the catalog and show the chosen list
                DirectoryActivity view = (DirectoryActivity) first;
                // A load that completes after the activity is finishing or destroyed is dropped,
                // so neither preferences nor views are touched.
                if (view.isFinishing() || view.isDestroyed()) return;
                // The whole catalog is cached under catalog in the activity's private preferences,
                // and apply writes it asynchronously.
                view.getPreferences(0).edit().putString("catalog", ((JSONObject) second).toString()).apply();
                // In dealersMode the third slot's list is shown; otherwise the fourth slot's list
                // is shown.
                view.entries = (JSONArray) (view.dealersMode ? third : fourth);
                view.loadStarted = false;
                ((ProgressBar) view.pageViews.progressBar).setVisibility(View.GONE);
                view.hintText.setText("محدّث من دليل نجمة الرسمي");
                view.renderResults();
                return;
            }
            case 7: { // list the technicians that match the search text
                MainActivity page = (MainActivity) first;
                page.getClass();
                LinearLayout frame = (LinearLayout) second;
                // Old results are removed first, so each run rebuilds the list from scratch.
                frame.removeAllViews();
                String query = ((InputField) third).text().trim();
                JSONArray offers = (JSONArray) fourth;
                int shown = 0;
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject plan = offers.optJSONObject(i);
                    if (plan == null) continue;
                    String searchable = plan.optString("name") + " " + plan.optString("address") + " " + plan.optString("dealer");
                    // An empty query shows every entry. Otherwise the query must appear as a
                    // case-sensitive substring of name, address and dealer joined by spaces, so a
                    // query such as "x y" can also match across the end of the name and the start
                    // of the address.
                    if (!query.isEmpty() && !searchable.contains(query)) continue;
                    // Only entries that got a card are counted, so the empty state below appears
                    // when nothing matched or when the array held no objects.
                    shown++;
                    LinearLayout card = page.ui.addCard(frame, 12);
                    LinearLayout row = page.ui.createHorizontalLayout();
                    row.addView(page.ui.createIconBadge(R.drawable.ic_dealer_technician, ThemeLayoutHelper.highlightColor, ThemeLayoutHelper.warnColor, 46, 23, true));
                    ViewGroup body = page.ui.createVerticalLayout();
                    body.addView(page.ui.createTextView(plan.optString("name"), 16f, ThemeLayoutHelper.textColor, true));
                    body.addView(page.ui.createTextView(plan.optString("address"), 13f, ThemeLayoutHelper.mutedTextColor, false));
                    String dealer = plan.optString("dealer");
                    if (!dealer.isEmpty()) body.addView(page.ui.createTextView("يعمل مع: " + dealer, 12f, ThemeLayoutHelper.primaryColor, true), page.ui.createTopMarginParams(2));
                    page.ui.getClass();
                    ViewGroup.MarginLayoutParams weight = ThemeLayoutHelper.createWeightedParams();
                    weight.setMarginStart(page.ui.dpToPx(12f));
                    row.addView(body, weight);
                    card.addView(row, page.ui.createTopMarginParams(0));
                    String phone = plan.optString("phone");
                    LinearLayout phoneActions = page.ui.createHorizontalLayout();
                    // Both buttons get the same phone number, with kind 1 for calling and kind 2
                    // for the WhatsApp button.
                    View call = page.ui.addSecondaryButton(phoneActions, "اتصال", R.drawable.ic_phone, new ContactIntentRunnable(page, phone, 1));
                    View whatsapp = page.ui.addSecondaryButton(phoneActions, "واتساب", R.drawable.ic_share, new ContactIntentRunnable(page, phone, 2));
                    // A width of 0 with weight 1 makes the two buttons split the row equally. The
                    // -2 height is WRAP_CONTENT, and an 8 dp end margin separates the call button.
                    LinearLayout.LayoutParams callWeight = new LinearLayout.LayoutParams(0, -2, 1f);
                    callWeight.setMarginEnd(page.ui.dpToPx(8f));
                    call.setLayoutParams(callWeight);
                    whatsapp.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                    card.addView(phoneActions, page.ui.createTopMarginParams(4));
                    TextView map = page.ui.createTextView("اطلب زيارة هذا الفني  ←", 14f, ThemeLayoutHelper.primaryColor, true);
                    map.setGravity(Gravity.CENTER);
                    map.setPadding(0, page.ui.dpToPx(10f), 0, page.ui.dpToPx(2f));
                    page.ui.setClickFeedback(map, new MainActionRunnable(page, plan, 4));
                    card.addView(map, page.ui.createTopMarginParams(4));
                }
                if (shown == 0) page.ui.addEmptyState(frame, R.drawable.ic_search, "لا توجد نتائج", "جرّب اسم منطقة أخرى.");
                return;
            }
            case 8: { // submit a maintenance fault
                String[] items = (String[]) third;
                SelectionState chosen = (SelectionState) fourth;
                MainActivity page = (MainActivity) first;
                page.getClass();
                InputField detail = (InputField) second;
                // A blank description marks the field with an error and submits nothing.
                if (detail.text().trim().isEmpty()) page.ui.showFieldError(detail, "اكتب وصف المشكلة");
                else {
                    try {
                        // The message joins the chosen category with the raw field text, which is
                        // untrimmed, unlike the text used in the check above. A selection outside
                        // items throws and lands in the catch.
                        JSONObject faultBody = new JSONObject().put("message", items[chosen.selected] + " — " + ((EditText) detail.editText).getText());
                        page.submitFaultReport(faultBody);
                    }
                    catch (Exception contextError) {
                        page.showError("راجع وصف المشكلة.");
                    }
                }
                return;
            }
            default: { // build the payment review sheet for one method
                PaymentActivity payment = (PaymentActivity) first;
                // While a payment is busy the sheet is not built, and nothing is added to the
                // screen.
                if (payment.busy) return;
                JSONObject method = (JSONObject) fourth;
                payment.setScreenTitle(method.optString("label"));
                LinearLayout body = (LinearLayout) payment.screen.content;
                body.addView(payment.buildStepIndicator(1), payment.ui.createTopMarginParams(6));
                LinearLayout card = payment.ui.addCard(body, 14);
                LinearLayout head = payment.ui.createHorizontalLayout();
                head.addView(payment.createLogoView(R.drawable.ic_payment, method.optString("logo")));
                ViewGroup names = payment.ui.createVerticalLayout();
                names.addView(payment.ui.createTextView(method.optString("label"), 17f, ThemeLayoutHelper.textColor, true));
                names.addView(payment.ui.createTextView("الدفع برمز تأكيد يصلك على هاتفك", 12.5f, ThemeLayoutHelper.mutedTextColor, false));
                payment.ui.getClass();
                ViewGroup.MarginLayoutParams nameWeight = ThemeLayoutHelper.createWeightedParams();
                nameWeight.setMarginStart(payment.ui.dpToPx(12f));
                head.addView(names, nameWeight);
                card.addView(head, payment.ui.createTopMarginParams(0));
                payment.ui.addDivider(card, 14);
                LinearLayout totalRow = payment.ui.createHorizontalLayout();
                TextView amountLabel = payment.ui.createTextView("المبلغ المطلوب", 14f, ThemeLayoutHelper.mutedTextColor, false);
                payment.ui.getClass();
                totalRow.addView(amountLabel, ThemeLayoutHelper.createWeightedParams());
                TextView amount = payment.ui.createTextView(ThemeLayoutHelper.formatCurrency(method.optString("pay")), 22f, ThemeLayoutHelper.textPrimaryColor, true);
                // The amount reads left to right even in a right-to-left layout.
                amount.setTextDirection(View.TEXT_DIRECTION_LTR);
                totalRow.addView(amount);
                card.addView(totalRow, payment.ui.createTopMarginParams(10));
                // A commission note is added only for a positive percent; optInt yields 0 when the
                // field is absent.
                if (method.optInt("percent") > 0) card.addView(payment.ui.createTextView("يشمل عمولة " + method.optInt("percent") + "% لهذه الطريقة.", 12.5f, ThemeLayoutHelper.mutedTextColor, false));
                // Only an input value of exactly mobile makes the first field a phone field, with
                // the phone icon and the profile fallback. Other methods use their hint text as
                // the label.
                boolean mobileWallet = "mobile".equals(method.optString("input"));
                LinearLayout fields = payment.ui.addCard(body, 14);
                InputField primary = payment.ui.addInputField(fields, mobileWallet ? "رقم الهاتف" : method.optString("hint"), method.optString("hint"), mobileWallet ? 3 : 2, mobileWallet ? R.drawable.ic_phone : R.drawable.ic_key, true);
                // prefill with the number remembered for this payment method, if any
                boolean dealerAccount = payment.dealerMode;
                // Saved numbers are stored per account, keyed by pendingId together with dealer
                // mode, and within that by the method's key.
                long accountId = payment.pendingId;
                String numberKey = method.optString("key");
                String saved = "";
                try {
                    JSONObject numbers = new EncryptedSessionStore(payment, "pay_numbers", "lebda.pay.numbers.v1").getJson(ApiClient.accountKey(accountId, dealerAccount));
                    if (numbers != null) saved = numbers.optString(numberKey, "");
                } catch (Exception ignored) {}
                EditText numberInput = (EditText) primary.editText;
                // A saved number takes priority. Only when there is none does a mobile method fall
                // back to the normalized profile phone.
                if (!saved.isEmpty()) numberInput.setText(saved);
                else if (mobileWallet) numberInput.setText(PaymentActivity.normalizePhone(payment.bootstrapData.optJSONObject("profile").optString("phone")));
                // The birth year field exists only for methods with birth set; otherwise null is
                // passed on to the handler.
                InputField birthYear = method.optBoolean("birth") ? payment.ui.addInputField(fields, "سنة الميلاد", "1990", 2, R.drawable.ic_user, true) : null;
                payment.ui.addInfoCard(body, R.drawable.ic_shield, ThemeLayoutHelper.dangerColor, ThemeLayoutHelper.infoColor, null, "يصلك رمز تأكيد على هاتفك، ولا يُخصم أي مبلغ قبل إدخاله.");
                // The button hands both fields, the wallet flag, the second and third slots and
                // the method to PaymentConfirmHandler.
                payment.ui.addPrimaryButton(body, "إرسال رمز التأكيد", R.drawable.ic_shield, new PaymentConfirmHandler(payment, primary, mobileWallet, birthYear, (JSONObject) second, (String) third, method));
                payment.ui.animateChildrenIn(body);
                return;
            }
        }
    }
}
