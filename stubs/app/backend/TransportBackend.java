// Bare declaration for Google DataTransport's TransportBackend (app.form.ActionRunnable case 4, which no job reaches).
package app.backend;

public interface TransportBackend {
}
