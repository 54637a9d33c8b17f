// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the device's FCM registration), which
// cannot run here: real tokens come from Google's servers through Play services. This one issues a
// random token once per process and keeps it until deleteToken(); the next getToken() issues a new
// one. The Tasks are the real play-services-tasks ones.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final SecureRandom RANDOM = new SecureRandom();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The current registration token, issuing a new one when there is none. */
    public Task<String> getToken() {
        synchronized (this) {
            if (token == null) {
                byte[] id = new byte[16];
                byte[] secret = new byte[96];
                RANDOM.nextBytes(id);
                RANDOM.nextBytes(secret);
                Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                token = encoder.encodeToString(id) + ":" + encoder.encodeToString(secret);
            }
            return Tasks.forResult(token);
        }
    }

    /** Forgets the current token; a later getToken() issues a different one. */
    public Task<Void> deleteToken() {
        synchronized (this) {
            token = null;
        }
        return Tasks.forResult(null);
    }
}
