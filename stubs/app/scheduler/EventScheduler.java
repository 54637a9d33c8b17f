// Bare declaration for Google DataTransport's DefaultScheduler (app.form.ActionRunnable case 4, which no job reaches).
package app.scheduler;

import java.util.Map;
import java.util.logging.Logger;

import app.backend.TransportBackend;
import app.guard.ExecutorRunner;

public class EventScheduler {
    public static Logger LOGGER;
    public Map<String, TransportBackend> registry;
    public ExecutorRunner runner;
}
