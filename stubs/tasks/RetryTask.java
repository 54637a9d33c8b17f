// Bare declaration for Google DataTransport's Uploader reschedule critical section (app.async.ActivityTask mode 0, which no job reaches).
package tasks;

import app.async.PaymentRetryAction;
import request.SyncRequest;

public class RetryTask {
    public RetryTask(PaymentRetryAction uploader, SyncRequest request, int attempt) {
    }
}
