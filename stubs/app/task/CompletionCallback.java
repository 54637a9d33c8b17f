// Bare declaration for Firebase Messaging's intent-service completion callback (app.form.ActionRunnable case 0, which no job reaches).
package app.task;

public interface CompletionCallback {
    void complete(Object result);
}
