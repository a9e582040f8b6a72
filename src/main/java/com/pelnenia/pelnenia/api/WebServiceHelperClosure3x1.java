/*
 * Import listener that moves the imported object list onto the main thread. onImportResult wraps
 * this instance and the list in a DataLoadedRunnable, which can read this$1 and the finish date
 * through the reference it is given.
 */
package com.pelnenia.pelnenia.api;

import com.quavonix.helpers.ThreadHelper;
import com.quavonix.database.modelobjects.ModelObjectImport;

import java.util.Date;
import java.util.List;

class WebServiceHelperClosure3x1 implements ModelObjectImport.ImportListener {
    final WebServiceHelperClosure3 this$1;
    final Date val$finishedLoad;

    WebServiceHelperClosure3x1(WebServiceHelperClosure3 outer, Date finishedLoad) {
        super();
        this.this$1 = outer;
        this.val$finishedLoad = finishedLoad;
    }

    @Override
    public void onImportResult(List<Object> result) {
        ThreadHelper.runOnMainThread(new DataLoadedRunnable(this, result));
    }
}
