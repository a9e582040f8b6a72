// Stand-in for the OneSignal push SDK: no registry here serves it and no push server can be had.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a push as a started service (extras "title", "alert", "launch_url" and "custom", the
 * additional data as JSON), lets the subclass process it, and posts the notification it asks for.
 */
public abstract class NotificationExtenderService extends Service {

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private static final String CHANNEL_ID = "onesignal_default";
    private static int nextId = 1;
    private OSNotificationReceivedResult current;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject data = null;
        try {
            String custom = intent.getStringExtra("custom");
            data = custom == null ? null : new JSONObject(custom);
        } catch (JSONException ignored) {
        }
        current = new OSNotificationReceivedResult(new OSNotification(intent.getStringExtra("title"),
                intent.getStringExtra("alert"), intent.getStringExtra("launch_url"), data));
        onNotificationProcessing(current);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected void displayNotification(OverrideSettings settings) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Apps that target below 26 post without a channel, as the platform lets them.
        boolean channels = Build.VERSION.SDK_INT >= 26 && getApplicationInfo().targetSdkVersion >= 26;
        if (channels) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channels ? CHANNEL_ID : null)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(current.notification.getTitle())
                .setContentText(current.notification.getBody())
                .setAutoCancel(true);
        if (settings != null && settings.extender != null) {
            builder.extend(settings.extender);
        }
        manager.notify(nextId++, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
