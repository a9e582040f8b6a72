/*
 * Intercepts each incoming push notification and displays it itself, attaching a
 * NotificationHandler as the extender that can modify the notification before it is shown.
 */
package com.pelnenia.pelnenia.push;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class PushNotificationExtender extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        NotificationExtenderService.OverrideSettings setup = new NotificationExtenderService.OverrideSettings();
        setup.extender = new NotificationHandler(this);
        this.displayNotification(setup);
        // Returning true tells the service the notification was handled here, so it does not also
        // show its default one.
        return true;
    }
}
