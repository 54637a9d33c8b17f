/*
 * Answers lookups about stored events for one TransportContext, reaching the database through the
 * Uploader's token cast to ExecutorRunner. Mode 0 finds the context's row id inside a transaction
 * and returns a Boolean saying whether any event row references it. Other modes pass a
 * RefreshListener built with code 9 to the runner's query and return the result as an Iterable.
 */
package app.async;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.form.RefreshListener;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

import store.ExecutorRunner;

import execution.ResultSupplier;

public final class EventLookup implements ResultSupplier {
    public final int mode;   // 0 = whether events exist for the entry, other = query through the runner
    public final Uploader store;
    public final TransportContext entry;

    public EventLookup(Uploader store, TransportContext entry, int mode) {
        this.mode = mode;
        this.store = store;
        this.entry = entry;
    }

    @Override
    public Object queryResult() {
        switch (mode) {
            case 0: { // events exist for the entry's context
                TransportContext entry = this.entry;
                ExecutorRunner sql = (ExecutorRunner) store.token;
                SQLiteDatabase dbase = sql.openDatabase();
                dbase.beginTransaction();
                Boolean found;
                try {
                    Long id = ExecutorRunner.lookupContextId(dbase, entry);
                    // No context row means no events can reference it, so false is returned
                    // without querying the events table.
                    if (id == null) {
                        found = false;
                    } else {
                        try (Cursor c = sql.openDatabase().rawQuery(
                                "SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                                new String[]{String.valueOf(id)})) {
                            // With LIMIT 1, at most one row is read; moveToNext is true exactly
                            // when a matching event exists.
                            found = c.moveToNext();
                        }
                    }
                    // Success is marked only after the lookup completes; if an exception skips
                    // this line, endTransaction rolls back and nothing is returned.
                    dbase.setTransactionSuccessful();
                } finally {
                    dbase.endTransaction();
                }
                return found;
            }
            default: {
                ExecutorRunner runner = (ExecutorRunner) store.token;
                return (Iterable) runner.query(new RefreshListener(runner, 9, entry));
            }
        }
    }
}
