/*
 * Adapts a Handler to Executor: each execute call posts the task to the handler's looper thread
 * and ignores post's result.
 */
package app.runtime;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

    public final Handler handler;

    public HandlerExecutor(Handler h) {
        this.handler = h;
    }

    @Override
    public final void execute(Runnable task) {
        handler.post(task);
    }
}
