/*
 * Handles a tap on a OneSignal notification. When the notification carries a launch URL it is
 * opened with an ACTION_VIEW intent; otherwise LeftMenuActivity is started with the notification's
 * additional data as a JSON string. Both intents are started from the application context, which
 * is why they set FLAG_ACTIVITY_NEW_TASK.
 */
package com.pelnenia.pelnenia.push;

import android.content.Intent;
import android.net.Uri;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

public class NotificationOpenHandler implements OneSignal.OSNotificationOpenedHandler {
    @Override
    public void notificationOpened(OSNotificationOpenedResult notification) {
        String extensionUrl = notification.getNotification().getLaunchURL();
        if (extensionUrl != null) {
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extensionUrl));
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppDelegate.getAppContext().startActivity(newIntent);
        } else {
            Intent pushIntent = new Intent(AppDelegate.getAppContext(),
                    LeftMenuActivity.class);
            // The extra "com.push.Data" holds the additional data serialized as a JSON string, for
            // LeftMenuActivity to read.
            pushIntent.putExtra("com.push.Data", notification.getNotification().getAdditionalData().toString());
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppDelegate.getAppContext().startActivity(pushIntent);
        }
    }
}
