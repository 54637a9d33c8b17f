/*
 * Starts an external contact action for a phone number, chosen by mode. Modes 0 and 1 both open
 * the dialer with the raw number, and any other mode opens a WhatsApp link. Each branch catches
 * ActivityNotFoundException and shows a toast through activity.ui instead of crashing.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ly.lsat.subscriber.MainActivity;

public final class ContactIntentRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String phone;

    public ContactIntentRunnable(MainActivity activity, String phone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    public final void run() {
        String rawPhone = this.phone;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                try {
                    // Uri.fromParts encodes the number as the scheme-specific part, so characters
                    // such as # stay literal instead of being read as a fragment.
                    activity.startActivity(new Intent("android.intent.action.DIAL", Uri.fromParts("tel", rawPhone, null)));
                } catch (ActivityNotFoundException e) {
                    activity.ui.showToast("لا يوجد تطبيق اتصال على الجهاز");
                }
                return;
            case 1:
                try {
                    activity.startActivity(new Intent("android.intent.action.DIAL", Uri.fromParts("tel", rawPhone, null)));
                } catch (ActivityNotFoundException e) {
                    activity.ui.showToast("لا يوجد تطبيق اتصال على الجهاز");
                }
                return;
            default:
                // Local mobile numbers 09xxxxxxxx map to the +218 country code.
                if (!rawPhone.matches("09[0-9]{8}")) {
                    activity.ui.showToast("رقم الفني غير صالح لواتساب");
                } else {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://wa.me/218" + rawPhone.substring(1))));
                    } catch (ActivityNotFoundException e) {
                        activity.ui.showToast("تعذر فتح واتساب");
                    }
                }
                return;
        }
    }
}
