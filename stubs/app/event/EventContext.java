// Bare declaration for Google DataTransport's EventInternal (app.form.ActionRunnable case 4, which no job reaches).
package app.event;

public class EventContext {
}
