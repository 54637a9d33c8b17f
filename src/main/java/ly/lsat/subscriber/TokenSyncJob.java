/*
 * Schedules and runs a background job tied to a stored session. scheduleSync registers job 1101
 * only when hasSession finds a token in either encrypted store or at least one saved account.
 * onStartJob hands the work to a new thread and returns true, so the system treats the job as
 * running until jobFinished is called for those params.
 */
package ly.lsat.subscriber;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import app.ui.ActionRunnable;
import app.ui.ApiClient;
import app.ui.EncryptedSessionStore;

public final class TokenSyncJob extends JobService {
    /**
     * Reset at each start and set when the system stops the job; volatile makes these writes
     * visible to other threads without locking.
     */
    public volatile boolean stopped;

    public static void scheduleSync(Context context) {
        if (!hasSession(context)) return;
        // Reusing id 1101 replaces any pending instance. Persisting keeps the job across reboots,
        // and failures retry with exponential backoff starting at 30 seconds.
        JobInfo job = new JobInfo.Builder(1101, new ComponentName(context, TokenSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public static boolean hasSession(Context context) {
        // Short-circuit evaluation means the later sources are read only when the earlier ones
        // come up empty.
        return new EncryptedSessionStore(context).getToken() != null
                || ApiClient.loadAccounts(context).length() > 0
                || new EncryptedSessionStore(context, "dealer_session", "lebda.dealer.session.v1").getToken() != null;
    }

    @Override public boolean onStartJob(JobParameters params) { stopped = false; new Thread(new ActionRunnable(this, 17, params), "norin-device-registration").start(); return true; }
    /**
     * Returning true asks the system to reschedule the job under its backoff criteria.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }
}
