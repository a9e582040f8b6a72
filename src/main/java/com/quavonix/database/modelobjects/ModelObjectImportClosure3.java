/*
 * Import task that builds objects from the captured array through importArrayObjects, passing true
 * as its third argument, and hands a result list to the listener's onImportResult.
 */
package com.quavonix.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;

import com.google.a.s;

import java.util.List;
import java.util.Map;

class ModelObjectImportClosure3 implements ModelObjectImport.ImportTask {
    final ModelObjectImport this$0;
    final s val$array;
    final ModelObjectImport.ImportListener val$completion;
    final Map val$globalValues;

    ModelObjectImportClosure3(ModelObjectImport importer, s array, Map globalValues, ModelObjectImport.ImportListener completion) {
        super();
        this.this$0 = importer;
        this.val$array = array;
        this.val$globalValues = globalValues;
        this.val$completion = completion;
    }

    @Override
    public List<Object> performImport(SQLiteDatabase database) {
        return this.this$0.importArrayObjects(this.val$array, this.val$globalValues, true, database);
    }

    @Override
    public void onImportComplete(List<Object> result) {
        // A null listener is allowed: the import still runs and its result list is simply dropped.
        if(this.val$completion != null) {
            this.val$completion.onImportResult(result);
        }
    }
}
