package app.runtime;

import android.os.SystemClock;

/**
 * Keeps the first of a run of errors and rethrows it, with later errors added
 * as suppressed, once the deadline has passed. The deadline starts 200 ms after
 * an error unless audio track releases are still pending.
 */
public final class FailureTracker {

    /** The first error of the current run. */
    public Exception firstError;
    /** Time after which the next error is rethrown. */
    public long deadline = -9223372036854775807L;
    /** Earliest time for the next retry, 50 ms after the latest error. */
    public long nextCheck = -9223372036854775807L;

    public final void recordError(Exception exception) {
        long now = SystemClock.elapsedRealtime();
        if (firstError == null) {
            firstError = exception;
        }
        // -9223372036854775807 (Long.MIN_VALUE + 1) marks an unset deadline. While releases are
        // pending, it stays unset and no error is thrown.
        if (deadline == -9223372036854775807L) {
            boolean pending;
            synchronized (ConfirmCallback.releaseLock) {
                pending = ConfirmCallback.refCount > 0;
            }
            if (!pending) {
                deadline = now + 200L;
            }
        }
        // Example: error at 1000 sets the deadline to 1200, and an error at 1210 throws the first
        // one. Only the triggering error is added as suppressed. Errors in between are dropped.
        if (deadline != -9223372036854775807L && now >= deadline) {
            Exception thrown = firstError;
            if (thrown != exception) {
                thrown.addSuppressed(exception);
            }
            // State is reset before throwing, so the next error starts a new run.
            firstError = null;
            deadline = -9223372036854775807L;
            nextCheck = -9223372036854775807L;
            throw sneakyThrow(thrown);
        }
        nextCheck = now + 50L;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass
        // undeclared.
        throw (T) thrown;
    }
}
