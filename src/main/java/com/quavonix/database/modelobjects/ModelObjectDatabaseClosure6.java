/*
 * Transaction body that calls createTable on each model object in the captured list, using the
 * SQLiteDatabase the transaction passes in.
 */
package com.quavonix.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;

class ModelObjectDatabaseClosure6 implements ModelObjectDatabase.TransactionListener {
    final ModelObjectDatabase this$0;
    final List val$entities;

    ModelObjectDatabaseClosure6(ModelObjectDatabase database, List entities) {
        super();
        this.this$0 = database;
        this.val$entities = entities;
    }

    @Override
    public void onTransaction(SQLiteDatabase database) {
        // Every element must be a ModelObject or the cast throws ClassCastException. Tables are
        // created in list order, and an empty list leaves the transaction with nothing to do.
        Iterator iterator = this.val$entities.iterator();
        while(iterator.hasNext()) {
            ((ModelObject) iterator.next()).createTable(database);
        }
    }

    /**
     * No follow-up work is needed once the transaction ends.
     */
    @Override
    public void onFinished() {
    }
}
