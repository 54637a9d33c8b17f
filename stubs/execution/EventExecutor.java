// Bare declaration for Google DataTransport's SynchronizationGuard as the Uploader holds it (app.async.ActivityTask mode 0, which no job reaches).
package execution;

public interface EventExecutor {
}
