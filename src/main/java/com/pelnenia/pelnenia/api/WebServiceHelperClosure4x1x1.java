/*
 * Import listener that moves the imported object list onto the main thread. onImportResult wraps
 * this instance and the list in a ListLoadedRunnable, which can read this$2 and the finish date
 * through the reference it is given.
 */
package com.pelnenia.pelnenia.api;

import com.quavonix.helpers.ThreadHelper;
import com.quavonix.database.modelobjects.ModelObjectImport;

import java.util.Date;
import java.util.List;

class WebServiceHelperClosure4x1x1 implements ModelObjectImport.ImportListener {
    final WebServiceHelperClosure4x1 this$2;
    final Date val$finishedLoad;

    WebServiceHelperClosure4x1x1(WebServiceHelperClosure4x1 outer, Date finishedLoad) {
        super();
        this.this$2 = outer;
        this.val$finishedLoad = finishedLoad;
    }

    @Override
    public void onImportResult(List<Object> objects) {
        ThreadHelper.runOnMainThread(new ListLoadedRunnable(this, objects));
    }
}
