// Bare declaration for Google DataTransport's SynchronizationGuard (app.form.ActionRunnable case 4, which no job reaches).
package app.store;

import app.form.ScheduledEventTask;

public interface EventStore {
    void runSynchronized(ScheduledEventTask task);
}
