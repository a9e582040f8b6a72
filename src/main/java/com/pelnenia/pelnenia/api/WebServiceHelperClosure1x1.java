/*
 * Handles the result of the settings import. It deletes stored Setting rows outside the list that
 * access$1500 builds from the result, calls clearSettings and rereads mobile_byline, then tells
 * the caller's listener. After that it sets settingsLoaded, sends a local
 * SettingsUpdatedNotification broadcast and passes the "Load Settings" label, the byline and the
 * finish date to access$1800. Listeners and broadcast receivers run only after the database rows
 * and the byline field hold the new data.
 */
package com.pelnenia.pelnenia.api;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quavonix.database.modelobjects.ModelObjectImport;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.modelobjects.Setting;

import java.util.Date;
import java.util.List;

class WebServiceHelperClosure1x1 implements ModelObjectImport.ImportListener {
    final WebServiceHelperClosure1 this$1;
    final Date val$finishedLoad;

    WebServiceHelperClosure1x1(WebServiceHelperClosure1 outer, Date finishedLoad) {
        super();
        this.this$1 = outer;
        this.val$finishedLoad = finishedLoad;
    }

    @Override
    public void onImportResult(List<Object> result) {
        // The deletion keeps only Setting rows whose id column value appears in the text
        // access$1500 builds from result.
        new Setting().deleteWhere(new Setting().getIdColumn() + " NOT IN (" + WebServiceHelper.access$1500(this.this$1.this$0, result) + ")");
        this.this$1.this$0.clearSettings();
        this.this$1.this$0.mobileByline = Setting.getValue("mobile_byline");
        // At most one notification runs. notifyLoaded takes precedence over notifyLoadedWithExtra,
        // and the plain onComplete is used only when neither flag is set and a listener exists.
        if(this.this$1.val$notifyListener) {
            this.this$1.this$0.notifyLoaded(Boolean.valueOf(true), this.this$1.val$listener);
        } else if(this.this$1.val$hasExtra) {
            this.this$1.this$0.notifyLoadedWithExtra(Boolean.valueOf(true), this.this$1.val$extra, this.this$1.val$listener);
        } else if(this.this$1.val$listener != null) {
            this.this$1.val$listener.onComplete();
        }

        // The flag is set after the listener has been told, so listener code still sees it at its
        // earlier value.
        this.this$1.this$0.settingsLoaded = true;
        LocalBroadcastManager.getInstance(AppDelegate.getContext()).sendBroadcast(new Intent("SettingsUpdatedNotification"));
        WebServiceHelper.access$1800(this.this$1.this$0, "Load Settings", this.this$1.val$byline, this.val$finishedLoad);
    }
}
