// Bare declaration for Google DataTransport's SQLiteEventStore (app.async.ActivityTask mode 0 and EventLookup, which no job reaches).
package store;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.TransportContext;

public interface ExecutorRunner {
    SQLiteDatabase openDatabase();

    Object query(Object function);

    void execute(Object criticalSection);

    static Long lookupContextId(SQLiteDatabase database, TransportContext transportContext) {
        return null;
    }
}
