// Bare declaration for Google DataTransport's SQLiteEventStore as DefaultScheduler holds it (app.form.ActionRunnable case 4, which no job reaches).
package app.guard;

public interface ExecutorRunner {
}
