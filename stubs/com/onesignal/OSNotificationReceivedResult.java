// Stand-in for the OneSignal push SDK: no registry here serves it and no push server can be had.
package com.onesignal;

public class OSNotificationReceivedResult {
    public final OSNotification notification;

    public OSNotificationReceivedResult(OSNotification notification) {
        this.notification = notification;
    }
}
