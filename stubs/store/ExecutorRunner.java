// Bare declaration for Google DataTransport's SQLiteEventStore (app.async.ActivityTask mode 0 and EventLookup, which no job reaches).
package store;

import android.database.sqlite.SQLiteDatabase;

import request.SyncRequest;

public interface ExecutorRunner {
    SQLiteDatabase openDatabase();

    Object query(Object function);

    void execute(Object criticalSection);

    static Long lookupContextId(SQLiteDatabase database, SyncRequest request) {
        return null;
    }
}
