/*
 * Hands the widget host a new WidgetViewsFactory for each adapter intent, which carries the widget
 * id.
 */
package com.pelnenia.pelnenia.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(this, intent);
    }
}
