/*
 * Connects the app to OneSignal push and keeps the server's tag set in step with the topics that
 * have notifications turned on locally. initialize() runs once at startup: it checks Google Play
 * services, sets up OneSignal and the open handler, then fetches the current remote tags into the
 * singleton. After that, pushTagChanges() compares the locally wanted "topic_<id>" tags with the
 * cached remote list and sends only the difference. syncTags() refetches the remote tags first and
 * then pushes, so a stale cache does not cause wrong deletions or additions.
 */
package com.pelnenia.pelnenia.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quavonix.ui.UiUtils;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.widget.WidgetArticles;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.noticesoftware.PelneNia.R;
import com.onesignal.OneSignal;
import com.onesignal.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PushManager {

    /**
     * Tag keys believed to be registered on the OneSignal server. They are replaced on each fetch
     * and updated in place by pushTagChanges before the network calls are made.
     */
    private List<String> registeredTags;

    private static PushManager instance;

    private PushManager() {
        registeredTags = new ArrayList<String>();
    }

    /**
     * Returns early on Amazon devices and when Espresso is on the classpath, so neither case
     * registers with OneSignal.
     */
    public static void initialize() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
            return;

        if (!Preferences.isRunningEspresso()) {
            Context context = AppDelegate.getAppContext();
            final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            final int resultCode = availability.isGooglePlayServicesAvailable(context);
            // The dialog is only offered for errors the user can resolve. It is posted 1000 ms
            // later and shown only if an activity is resumed at that point.
            if (resultCode != ConnectionResult.SUCCESS && availability.isUserResolvableError(resultCode)) {
                UiUtils.runDelayed(1000, new UiUtils.UiCallback() {
                    @Override
                    public void run() {
                        if (availability != null && AppDelegate.getResumedActivity() != null)
                            availability.getErrorDialog(AppDelegate.getResumedActivity(), resultCode,
                                    9000).show();
                    }
                });
            }

            String oneSignalId = context.getString(R.string.onesignal_app_id);
            String googleProject = context.getString(R.string.onesignal_google_project_number);

            // Both keys come from string resources. If either is empty, setup stops here and
            // OneSignal is never initialized, so later OneSignal calls in this class run against
            // an uninitialized SDK.
            if (oneSignalId.isEmpty() || googleProject.isEmpty()) {
                Log.e("Missing Key", "Missing OneSignal Keys");
                return;
            }

            OneSignal.initWithContext(context);
            OneSignal.setAppId(oneSignalId);
            OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
            OneSignal.setNotificationOpenedHandler(new NotificationOpenHandler());

            // Fills registeredTags from the server so that the first pushTagChanges diffs against
            // real data. Until that reply arrives the list is empty, and a push would add every
            // local tag.
            PushManager.getInstance().fetchRemoteTags(null);

            // Resets the launcher badge to zero on every manufacturer except Sony.
            if (!Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                ShortcutBadger.applyCount(context, 0);
            }
        }
    }

    public static String getUserId() {
        return OneSignal.getDeviceState().getUserId();
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }

        return instance;
    }

    /**
     * Asks OneSignal for the current tags asynchronously. In the handler the cached list is
     * rebuilt from the JSON object's keys (values are ignored), and the callback runs afterwards.
     * A null tag object leaves the cache empty.
     */
    private void fetchRemoteTags(final Callback callback) {
        OneSignal.getTags(new OneSignal.OSGetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject currentTags) {
                registeredTags = new ArrayList<String>();
                if (currentTags != null) {
                    Iterator<String> itr = currentTags.keys();
                    while (itr.hasNext()) {
                        registeredTags.add(itr.next());
                    }
                }

                if (callback != null)
                    callback.onComplete();
            }
        });
    }

    public void syncTags() {
        fetchRemoteTags(new Callback() {
            @Override
            public void onComplete() {
                pushTagChanges();
            }
        });
    }

    /**
     * Also asks the widget to refresh. Then it works out the diff: tags in the cache but not
     * wanted locally are deleted, and wanted tags not in the cache are sent with value 1. Example:
     * cache [topic_3, topic_7], local [topic_7, topic_9] → deleteTags([topic_3]),
     * sendTags({"topic_9":1}), cache becomes [topic_7, topic_9].
     */
    public void pushTagChanges() {
        WidgetArticles.getInstance().notifyWidgetUpdate(AppDelegate.getResumedActivity());

        List<String> localTags = getTopicTags();
        List<String> tagsToRemove = new ArrayList<String>();
        JsonObject tagsToAdd = new JsonObject();

        for(String tag: registeredTags) {
            if (!localTags.contains(tag))
                tagsToRemove.add(tag);
        }

        // Removal happens in a second loop because removing from registeredTags while iterating
        // over it in the loop above would throw ConcurrentModificationException.
        for(String tag: tagsToRemove) {
            registeredTags.remove(tag);
        }

        for(String tag: localTags) {
            if (!registeredTags.contains(tag)) {
                tagsToAdd.addProperty(tag, 1);
                registeredTags.add(tag);
            }
        }

        // Each network call is skipped when its side of the diff is empty.
        if (tagsToRemove.size() > 0)
            OneSignal.deleteTags(tagsToRemove);

        if (tagsToAdd.entrySet().size() > 0)
            OneSignal.sendTags(tagsToAdd.toString());
    }

    /**
     * Builds one "topic_<id>" tag for each visible topic that has notifications on. Topics with a
     * null, empty or non-positive ID are skipped, so an ID of "0" produces no tag.
     */
    private List<String> getTopicTags()
    {
        List<Topic> topics = new Topic().
                findAllWhere("hidden = 0 AND notification = 1");
        List<String> tags = new ArrayList<String>();
        for(Topic topic: topics) {
            if (topic.topicID == null || topic.topicID.isEmpty() || Integer.valueOf(topic.topicID) <= 0)
                continue;

            tags.add("topic_" + topic.topicID);
        }

        return tags;
    }

    public interface Callback {
        void onComplete();
    }
}
