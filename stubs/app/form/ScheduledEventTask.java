// Bare declaration for Google DataTransport's DefaultScheduler persist-and-schedule critical section (app.form.ActionRunnable case 4, which no job reaches).
package app.form;

import app.event.EventContext;
import app.scheduler.EventScheduler;

import com.google.android.datatransport.runtime.TransportContext;

public class ScheduledEventTask {
    public ScheduledEventTask(EventScheduler scheduler, TransportContext transportContext, EventContext event, int kind) {
    }
}
