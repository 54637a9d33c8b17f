// Bare declaration for Google DataTransport's Uploader reschedule critical section (app.async.ActivityTask mode 0, which no job reaches).
package tasks;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

public class RetryTask {
    public RetryTask(Uploader uploader, TransportContext transportContext, int attempt) {
    }
}
