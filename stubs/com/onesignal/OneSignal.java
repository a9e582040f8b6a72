// Stand-in for the OneSignal push SDK: no registry here serves it and no push server can be had.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

/**
 * Keeps the device user id and the tags on the device itself, as the push server would: tags sent
 * and deleted here are the ones read back.
 */
public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSGetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        if (store().getString("userId", null) == null) {
            // The user id is a random UUID made once and kept in preferences, where the real SDK
            // gets it from its server.
            store().edit().putString("userId", UUID.randomUUID().toString()).apply();
        }
    }

    public static void setAppId(String id) {
        // Never read here.
        appId = id;
    }

    /**
     * The flag is ignored here.
     */
    public static void unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static OSNotificationOpenedHandler getNotificationOpenedHandler() {
        return openedHandler;
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(appContext == null ? null : store().getString("userId", null));
    }

    /**
     * Like the real client, calls made before initWithContext wait for it; here they never run.
     */
    public static void getTags(final OSGetTagsHandler handler) {
        if (appContext == null) {
            return;
        }
        final JSONObject tags = readTags();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(tags);
            }
        });
    }

    public static void sendTags(String json) {
        if (appContext == null) {
            return;
        }
        try {
            JSONObject tags = readTags();
            JSONObject added = new JSONObject(json);
            for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // An empty-string value is stored as is, whereas OneSignal takes it as deleting
                // that tag.
                tags.put(key, added.get(key));
            }
            store().edit().putString("tags", tags.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    public static void deleteTags(Collection<String> keys) {
        if (appContext == null) {
            return;
        }
        JSONObject tags = readTags();
        for (String key : keys) {
            tags.remove(key);
        }
        store().edit().putString("tags", tags.toString()).apply();
    }

    private static JSONObject readTags() {
        try {
            return new JSONObject(store().getString("tags", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences store() {
        return appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }
}
