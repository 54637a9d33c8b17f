// Bare declaration for Google DataTransport's SynchronizationException (app.async.ActivityTask mode 0, which no job reaches).
package execution;

public class QueueException extends RuntimeException {
}
