/*
 * Import task that runs importArrayValues on the captured array and global values against the
 * given database, keeping no resulting objects. performImport does the database work, and
 * onImportComplete sends only a plain completion signal.
 */
package com.quavonix.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;

import com.google.a.s;

import java.util.List;
import java.util.Map;

class ModelObjectImportClosure2 implements ModelObjectImport.ImportTask {
    final ModelObjectImport this$0;
    final s val$array;
    final ModelObjectImport.ImportCompletion val$completion;
    final Map val$globalValues;

    ModelObjectImportClosure2(ModelObjectImport importer, s array, Map globalValues, ModelObjectImport.ImportCompletion completion) {
        super();
        this.this$0 = importer;
        this.val$array = array;
        this.val$globalValues = globalValues;
        this.val$completion = completion;
    }

    @Override
    public List<Object> performImport(SQLiteDatabase database) {
        this.this$0.importArrayValues(this.val$array, this.val$globalValues, database);
        // Returns null because the completion here takes no data, and onImportComplete ignores its
        // result argument.
        return null;
    }

    @Override
    public void onImportComplete(List<Object> result) {
        // The completion may be null, in which case the import still runs but nobody is told when
        // it ends.
        if(this.val$completion != null) {
            this.val$completion.onComplete();
        }
    }
}
