// Bare declaration for Google DataTransport's DefaultScheduler persist-and-schedule critical section (app.form.ActionRunnable case 4, which no job reaches).
package app.form;

import app.event.EventContext;
import app.event.SyncRequest;
import app.scheduler.EventScheduler;

public class ScheduledEventTask {
    public ScheduledEventTask(EventScheduler scheduler, SyncRequest request, EventContext event, int kind) {
    }
}
