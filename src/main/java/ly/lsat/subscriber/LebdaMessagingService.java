/*
 * Turns incoming Firebase messages into system notifications. onMessageReceived sorts the "kind"
 * value into dealer or subscriber messages. It drops the message unless the matching session
 * exists, or for subscribers at least one saved account, and unless notification permission is
 * granted. It then builds an intent to DealerActivity or MainActivity with extras taken from the
 * data payload. The notificationId keys both the PendingIntent and the posted notification;
 * onDeletedMessages only schedules TokenSyncJob.
 */
package ly.lsat.subscriber;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.ui.ApiClient;
import app.ui.EncryptedSessionStore;

/** خدمة الإشعارات الواردة من Firebase. */
public final class LebdaMessagingService extends FirebaseMessagingService {
    public static final int DEFAULT_VALUE = 0;
    @Override public final void onDeletedMessages() {
        TokenSyncJob.scheduleSync(this);
    }

    @Override public final void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        // getOrDefault with null means a missing kind is classed as a subscriber message.
        String kind = message.getData().getOrDefault("kind", null);
        boolean dealer="low_balance".equals(kind)||"wallet_topup".equals(kind)||"daily_summary".equals(kind);
        // بلا جلسة مناسبة على الجهاز لا يُعرض أي إشعار.
        if(dealer?new EncryptedSessionStore(this,"dealer_session","lebda.dealer.session.v1").getToken()==null:new EncryptedSessionStore(this,"private_session","lebda.subscriber.session.v1").getToken()==null&&ApiClient.loadAccounts(this).length()<=0)return;
        // On API 33 and above, posting needs the runtime POST_NOTIFICATIONS permission; without it
        // the message is dropped silently.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Runs on every message; creating a channel with an existing id does not create a second
        // channel.
        manager.createNotificationChannel(new NotificationChannel("lebda_updates",
                "تنبيهات لبدة", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open=dealer?new Intent(this,DealerActivity.class)
                .putExtra("openTopUp","low_balance".equals(kind))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                :new Intent(this,MainActivity.class)
                .putExtra("openNotifications",true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!dealer&&"expiry".equals(kind))open.putExtra("openPayment",true);
        String subscriberText=message.getData().getOrDefault("subscriberId",null);
        // At most 18 digits keeps the value below Long.MAX_VALUE (19 digits), so parseLong cannot
        // overflow here.
        if(!dealer&&subscriberText!=null&&subscriberText.matches("[0-9]{1,18}"))
            open.putExtra("subscriberId",Long.parseLong(subscriberText));
        String notificationId=message.getData().getOrDefault("notificationId",null);
        // Without a notificationId every message shares the key "lebda-new", so each new one
        // replaces the previous notification and its intent.
        String messageKey="lebda-"+(notificationId==null?"new":notificationId);
        // The key's hashCode is the request code, so different ids get separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                messageKey.hashCode(),open, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        // Title and body come first from the data payload, then from the notification payload, and
        // finally from fixed defaults when blank.
        String title = message.getData().getOrDefault("title",null);
        String body = message.getData().getOrDefault("body",null);
        if (message.getNotification() != null) {
            if (title == null) title = message.getNotification().getTitle();
            if (body == null) body = message.getNotification().getBody();
        }
        if (title == null || title.trim().isEmpty()) title = "منظومة لبدة";
        if (body == null || body.trim().isEmpty()) body = "افتح مركز الإشعارات لمراجعة التنبيه.";
        Notification notification = new Notification.Builder(this, "lebda_updates")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        // The string key is the notification tag with id 0, so the same notificationId updates one
        // entry instead of adding another.
        manager.notify(messageKey, 0, notification);
    }

}
