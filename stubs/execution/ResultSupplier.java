// Bare declaration for Google DataTransport's SynchronizationGuard.CriticalSection (app.async.EventLookup, which no job reaches).
package execution;

public interface ResultSupplier {
    Object queryResult();
}
