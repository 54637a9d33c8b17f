/*
 * Routes taps from the main screen to activity actions, with mode choosing how the accepted object
 * is read. Mode 0 takes a JSON item and dispatches on its action string to a section change,
 * another activity or a link. Mode 1 takes a section name from navigation. Any other mode treats
 * the object as a saved account and logs in with it. Every branch reads and writes MainActivity
 * state directly, and each section change sets section and then calls renderSection.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.ScrollView;

import java.util.function.Consumer;

import ly.lsat.subscriber.ChannelsActivity;
import ly.lsat.subscriber.FootballActivity;
import ly.lsat.subscriber.MainActivity;

import org.json.JSONObject;

/**
 * This is a raw Consumer, so the cast in each branch is the precondition: a JSONObject for mode 0
 * and the default mode, and a String for mode 1. Any other type throws ClassCastException.
 */
public final class ActionConsumer implements Consumer {
    public final int mode;
    public final MainActivity activity;

    public ActionConsumer(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                JSONObject item = (JSONObject) obj;
                String action = item.optString("action");
                switch (action) {
                    case "support":
                        mainActivity.section = "support";
                        mainActivity.renderSection();
                        return;
                    case "notifications":
                        mainActivity.section = "notifications";
                        mainActivity.renderSection();
                        return;
                    case "directory":
                        mainActivity.openDirectory("dealers");
                        return;
                    case "payment":
                        ApiUtils.startPaymentActivity(mainActivity, false);
                        return;
                    case "football":
                        mainActivity.startActivity(new Intent(mainActivity, FootballActivity.class));
                        return;
                    case "live":
                        mainActivity.startActivity(new Intent(mainActivity, ChannelsActivity.class));
                        return;
                    case "wallet":
                        JSONObject accountData = mainActivity.accountData;
                        // With no account data or a null balance, the user is sent to the payment
                        // screen, just as the payment action does, instead of the wallet section.
                        if (accountData == null || accountData.isNull("balance")) {
                            ApiUtils.startPaymentActivity(mainActivity, false);
                            return;
                        } else {
                            mainActivity.section = "wallet";
                            mainActivity.renderSection();
                            return;
                        }
                    case "url":
                        String url = item.optString("url");
                        // Only URLs that pass Banners.isAllowedUrl are opened, and others are
                        // ignored silently. When no app handles the VIEW intent, a toast is shown
                        // instead of the exception escaping.
                        if (Banners.isAllowedUrl(url)) {
                            try {
                                mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                                return;
                            } catch (ActivityNotFoundException e) {
                                mainActivity.ui.showToast("تعذر فتح الرابط");
                                return;
                            }
                        } else {
                            return;
                        }
                    // An unknown action does nothing, and so does a missing one, for which
                    // optString gives an empty string.
                    default:
                        return;
                }
            }
            case 1: {
                String target = (String) obj;
                // Navigation taps are dropped entirely while the activity is busy.
                if (!mainActivity.busy) {
                    // live opens the channels activity rather than a section. Reselecting the
                    // current section only scrolls it back to the top, and anything else becomes
                    // the new section. target must be non-null for the equals call.
                    if ("live".equals(target)) {
                        mainActivity.startActivity(new Intent(mainActivity, ChannelsActivity.class));
                        return;
                    } else if (target.equals(mainActivity.section)) {
                        ((ScrollView) mainActivity.screen.scroll).smoothScrollTo(0, 0);
                        return;
                    } else {
                        mainActivity.section = target;
                        mainActivity.renderSection();
                        return;
                    }
                } else {
                    return;
                }
            }
            default: {
                JSONObject account = (JSONObject) obj;
                // A missing phone or cardNo field reaches login as an empty string from optString.
                mainActivity.login(account.optString("phone"), account.optString("cardNo"), false);
                return;
            }
        }
    }
}
