// Bare declaration for a Google DataTransport Uploader critical section (app.async.ActivityTask mode 0, which no job reaches).
package app.form;

import store.SessionToken;

public class ActionWrapper {
    public ActionWrapper(int kind, SessionToken store) {
    }
}
