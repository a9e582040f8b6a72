/*
 * Import task for a single value. importObjectValues turns the captured object into one result,
 * and performImport wraps it in a one-element list so the listener receives the same List shape
 * used for array imports.
 */
package com.quavonix.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;

import com.google.a.y;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ModelObjectImportClosure5 implements ModelObjectImport.ImportTask {
    final ModelObjectImport this$0;
    final y val$object;
    final ModelObjectImport.ImportListener val$completion;
    final Map val$globalValues;

    ModelObjectImportClosure5(ModelObjectImport importer, y object, Map globalValues, ModelObjectImport.ImportListener completion) {
        super();
        this.this$0 = importer;
        this.val$object = object;
        this.val$globalValues = globalValues;
        this.val$completion = completion;
    }

    @Override
    public List<Object> performImport(SQLiteDatabase database) {
        List<Object> result = new ArrayList<>();
        Object obj = this.this$0.importObjectValues(this.val$object, this.val$globalValues, true, database);
        // The result is added even if importObjectValues returns null, so the listener may receive
        // a list holding one null entry.
        result.add(obj);

        return result;
    }

    @Override
    public void onImportComplete(List<Object> result) {
        // A null listener is allowed: the import still runs and its result is dropped.
        if(this.val$completion != null) {
            this.val$completion.onImportResult(result);
        }
    }
}
