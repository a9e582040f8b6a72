/*
 * Adjusts a notification builder to the stored sound and vibrate choices. Lights are always among
 * the defaults, while each disabled choice drops its flag and also clears the builder's own sound
 * or vibration pattern.
 */
package com.pelnenia.pelnenia.push;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.pelnenia.pelnenia.util.Preferences;

/**
 * Applies the sound and vibrate choices of the Notifications screen to a push notification.
 */
public class NotificationHandler implements NotificationCompat.Extender {
    public NotificationHandler(Context context) {
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        int defaults = Notification.DEFAULT_LIGHTS;
        if (Preferences.isNotificationSoundEnabled()) {
            defaults |= Notification.DEFAULT_SOUND;
        } else {
            builder.setSound(null);
        }
        if (Preferences.isNotificationVibrateEnabled()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            // A one-element pattern holding only a zero delay has no vibrate segment, so nothing
            // vibrates.
            builder.setVibrate(new long[]{0});
        }
        return builder.setDefaults(defaults);
    }
}
