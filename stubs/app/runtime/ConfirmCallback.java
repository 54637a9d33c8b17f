// Bare declaration for Media3 DefaultAudioSink's static AudioTrack-release state (app.runtime.ActionTask kind 0 and FailureTracker, which no job reaches).
package app.runtime;

import java.util.concurrent.ExecutorService;

public final class ConfirmCallback {
    public static final Object releaseLock = new Object();
    public static int refCount;
    public static ExecutorService releaseExecutor;
}
