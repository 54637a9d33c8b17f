// Bare declaration for Google DataTransport's Uploader (app.async.ActivityTask mode 0 and EventLookup, which no job reaches); not the payment app.form.PaymentRetryAction.
package app.async;

import android.content.Context;

import execution.EventExecutor;
import request.SyncRequest;
import store.SessionToken;

public class PaymentRetryAction {
    public EventExecutor executor;
    public SessionToken token;
    public Context context;
    public Choice choice;

    public void attempt(SyncRequest request, int attempt) {
    }

    public interface Choice {
        void choose(SyncRequest request, int attempt, boolean force);
    }
}
