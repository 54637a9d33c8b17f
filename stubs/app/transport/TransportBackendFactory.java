// Bare declaration for Google DataTransport's TransportBackend.decorate (app.form.ActionRunnable case 4, which no job reaches).
package app.transport;

import app.event.EventContext;

public interface TransportBackendFactory {
    EventContext prepare(EventContext event);
}
