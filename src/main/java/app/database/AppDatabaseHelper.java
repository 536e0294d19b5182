/*
 * Gives the app one shared SQLite helper for the database file "appManager" at schema version 1,
 * holding a single search table. Callers first get the helper from getInstance, then call
 * getDatabase for a writable handle. That handle is cached on the helper and reopened whenever it
 * has been closed. The table is created when the database file is first opened, and upgrades
 * change nothing.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so a thread that sees a non-null value also sees a fully built helper, which the
     * unlocked first check in getInstance relies on.
     */
    public static volatile AppDatabaseHelper instance;
    public static final Companion Companion = new Companion(null);
    public SQLiteDatabase database;

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }
    }

    public AppDatabaseHelper(Context context, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Raising the version number from 1 would make the framework call onUpgrade, which here
        // does nothing.
        super(context, "appManager", null, 1);
    }

    // One helper for the whole app, made on first use.
    public static AppDatabaseHelper getInstance(Context context) {
        // Reads the volatile field once into a local, so the common path after creation costs only
        // one read and no lock.
        AppDatabaseHelper helper = instance;
        if (helper == null) {
            synchronized (AppDatabaseHelper.class) {
                // Checked again under the lock because another thread may have created the helper
                // between the first check and taking the lock; without this, two helpers could
                // exist.
                helper = instance;
                if (helper == null) {
                    // Only the context from the first call is kept; contexts passed on later calls
                    // are ignored.
                    helper = new AppDatabaseHelper(context, null);
                    instance = helper;
                }
            }
        }
        return helper;
    }

    // Opens the writable database again when none is held or the held one was closed.
    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase current = this.database;
        if (current == null || !current.isOpen()) {
            // getWritableDatabase opens the file and runs onCreate the first time the file is
            // made.
            this.database = getWritableDatabase();
        }
        return this.database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            // "if not exists" makes a repeated run harmless; id is assigned automatically by
            // autoincrement.
            db.execSQL("create table if not exists store_search\n            (id integer primary key autoincrement, q text, wdate long)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
