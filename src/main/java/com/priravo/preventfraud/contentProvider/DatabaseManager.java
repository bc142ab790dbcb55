/*
 * Shares one writable database connection among callers by counting references. The first
 * openDatabase opens the connection through the helper, later calls reuse it, and the
 * closeDatabase that brings the count back to 0 closes it. init must run before getInstance, and
 * any later init call keeps the first helper.
 */
package com.priravo.preventfraud.contentProvider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private AtomicInteger refCount = new AtomicInteger();

    private SQLiteDatabase database;

    public static synchronized void init(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initialize(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (refCount.incrementAndGet() == 1) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // Each openDatabase call needs exactly one matching closeDatabase call; otherwise the
        // count no longer lines up with real use.
        if (refCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }
}
