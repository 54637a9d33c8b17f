// Bare declaration for Google DataTransport's Uploader (app.async.ActivityTask mode 0 and EventLookup, which no job reaches).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.TransportContext;

import execution.EventExecutor;
import store.SessionToken;

public class Uploader {
    public EventExecutor executor;
    public SessionToken token;
    public Context context;
    public Choice choice;

    public void attempt(TransportContext transportContext, int attempt) {
    }

    public interface Choice {
        void choose(TransportContext transportContext, int attempt, boolean force);
    }
}
