/*
 * Completion callback for an import that returns no objects. onComplete moves the follow-up work
 * to the main thread by wrapping this instance in an ImportCompletedRunnable, which can reach
 * this$1 and the finish date through it.
 */
package com.pelnenia.pelnenia.api;

import com.quavonix.helpers.ThreadHelper;
import com.quavonix.database.modelobjects.ModelObjectImport;

import java.util.Date;

class WebServiceHelperClosure2x1 implements ModelObjectImport.ImportCompletion {
    final WebServiceHelperClosure2 this$1;
    final Date val$finishedLoad;

    WebServiceHelperClosure2x1(WebServiceHelperClosure2 outer, Date finishedLoad) {
        super();
        this.this$1 = outer;
        this.val$finishedLoad = finishedLoad;
    }

    @Override
    public void onComplete() {
        ThreadHelper.runOnMainThread(new ImportCompletedRunnable(this));
    }
}
