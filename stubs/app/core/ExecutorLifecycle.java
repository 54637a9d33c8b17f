// Bare declaration for Google DataTransport's WorkScheduler, a parameter of app.form.ActionRunnable's unused scheduler constructor.
package app.core;

public interface ExecutorLifecycle {
}
