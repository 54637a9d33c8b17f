// Bare declaration for Google DataTransport's TransportContext (app.form.ActionRunnable case 4, which no job reaches).
package app.event;

public class SyncRequest {
    public String backendName;
}
