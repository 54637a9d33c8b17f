/*
 * Uncaught-exception handler that first tries to write the error to a crash file through CrashLog.
 * It then hands the thread and error to the previous default handler, or exits the process itself
 * when there was none.
 */
package app.ui;

import android.content.Context;

import ly.lsat.subscriber.CrashLog;

public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportingHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try {
            // Any failure while writing is swallowed, so the error still reaches the default
            // handler or the exit below.
            CrashLog.writeCrashFile(context, error);
        } catch (Throwable ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, error);
            return;
        }
        System.exit(10);
    }
}
