// Bare declaration for Firebase Messaging's EnhancedIntentService internals (app.form.ActionRunnable case 0, which no job reaches).
package app.form;

import android.content.Intent;

public class RetryAction {
    public void handleIntent(Intent intent) {
    }
}
