// Bare declaration for Google DataTransport's TransportContext (app.async.ActivityTask mode 0 and EventLookup, which no job reaches).
package request;

public class SyncRequest {
}
