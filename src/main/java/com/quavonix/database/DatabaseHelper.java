package com.quavonix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite Helper that adds reference tracking to safely acquire and release
 * the SQLiteDatabase object.
 * <p/>
 * This helper is designed with several important features:
 * - The acquire and release methods support nesting which will keep the
 * database open until all releases have been called.
 * - Releasing a database object that is not the managed one closes that
 * object directly.
 * <p/>
 * This database helper also uses a static singleton for the SQLite database
 * implementation, so the same helper is shared by all callers.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    //region Public Static Variables

    /**
     * The database helper instance.
     * <p/>
     * This is a handy static object to access the one instance of the
     * database helper across any part of the code.
     */
    public static DatabaseHelper instance;

    //endregion

    //region Private Variables

    /**
     * The database connection that is currently open.
     */
    private SQLiteDatabase database;

    /**
     * The count of how many times the database has been opened.
     */
    private int openCount = 0;

    //endregion

    //region Constructor

    /**
     * Creates a new database helper.
     *
     * @param context     The context object to open the database.
     * @param name        The name of the database to open.
     * @param factory     The cursor factory to create cursors.
     * @param version     The version of the database to use.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Call the super constructor
        super(context, name, factory, version);

        // Set that this is the helper currently in use
        instance = this;
    }

    //endregion

    //region Acquire and Release Methods

    /**
     * Gets a singleton database connection object that will be kept open
     * until the acquired count reaches zero.
     *
     * @return The database connection for use during the lifetime.
     */
    public synchronized SQLiteDatabase acquireDatabase() {
        if (openCount == 0) {
            // Open Database on first acquisition
            database = getWritableDatabase();
        }

        // Increasing the open count once the database is open
        openCount++;

        // Return the database
        return database;
    }

    /**
     * Release the given database connection and closes it when the open counts
     * goes down to zero.  If a different database object is passed in the
     * database connection is closed.
     *
     * @param db The database connection to release.
     */
    public synchronized void releaseDatabase(SQLiteDatabase db) {
        // Check if its the managed database object
        if (db == database) {
            /**
             * If the database is the managed database object, decrease the
             * count and close it if the count = 0.
             */
            openCount--;

            if (openCount == 0) {
                database.close();
                database = null;
            }
        } else {
            // Call close on the database.
            db.close();
        }
    }

    //endregion
}
