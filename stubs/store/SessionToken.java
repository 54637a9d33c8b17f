// Bare declaration for Google DataTransport's EventStore as the Uploader holds it (app.async.ActivityTask mode 0, which no job reaches).
package store;

public interface SessionToken {
}
