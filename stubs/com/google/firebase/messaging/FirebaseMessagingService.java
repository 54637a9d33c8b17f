// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which cannot run here: FCM needs
// FirebaseApp, Google Play services and Google's push servers. The host (or a test) creates the
// service and hands it a push by calling onMessageReceived(new RemoteMessage(data, title, body)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A push message arrived while the app is running. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The push server dropped messages that were waiting for this device. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
