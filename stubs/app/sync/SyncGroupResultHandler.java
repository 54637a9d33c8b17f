// Bare declaration for Media3's Assertions.checkState as PlayerView's surface sync uses it (app.form.ActionRunnable case 2, which no job reaches).
package app.sync;

public final class SyncGroupResultHandler {
    public static void verify(boolean added) {
    }
}
