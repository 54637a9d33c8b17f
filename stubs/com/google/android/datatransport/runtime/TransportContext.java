// Bare declaration for Google DataTransport's TransportContext (app.async.ActivityTask mode 0, EventLookup and app.form.ActionRunnable case 4, which no job reaches).
package com.google.android.datatransport.runtime;

public class TransportContext {
    public String backendName;
}
