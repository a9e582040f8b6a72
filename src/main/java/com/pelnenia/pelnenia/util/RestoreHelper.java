/*
 * Keeps a list of restore points (saved topic subscriptions) in a private JSON file and applies
 * them back to the Topic table. Every static entry point creates a fresh helper, whose constructor
 * loads the file, so each call works on the latest saved state and writes it back with save().
 * Automatic points are deduplicated by content and capped at five. User-created and upgrade points
 * are never counted toward the cap or trimmed. Applying a point clears current subscriptions,
 * marks the matching topics and then calls PushManager so the OneSignal tags follow.
 */
package com.pelnenia.pelnenia.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.push.PushManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.noticesoftware.PelneNia.R;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RestoreHelper {
    /**
     * Name of the file in the app's private storage that holds the JSON list.
     */
    private static String fileName = "RestoreHelper";

    /**
     * Never null after construction, because load() falls back to an empty list.
     */
    private ArrayList<RestoreItem> restoreItems;

    public RestoreHelper() {
        load();
    }

    public static void saveAutomatic() {
        RestoreHelper helper = new RestoreHelper();
        helper.saveSubscriptions(false);
    }

    public static void saveUserCreated() {
        RestoreHelper helper = new RestoreHelper();
        helper.saveSubscriptions(true);
    }

    public static void clearAll() {
        RestoreHelper helper = new RestoreHelper();
        helper.reset();
    }

    /**
     * Returns a freshly loaded list. Changing it does not persist anything, since no save() is
     * called on it.
     */
    public static ArrayList<RestoreItem> getRestoreItems() {
        RestoreHelper helper = new RestoreHelper();
        return helper.restoreItems;
    }

    /**
     * Runs at most once for a given version string. The stored version is written before the
     * helper does any work, so a crash after this point will not repeat the relabel.
     */
    public static void migrateUpgrade() {
        if ("5.4.11".equals(Preferences.getLastAppVersion()))
            return;

        Preferences.setLastAppVersion("5.4.11");
        RestoreHelper helper = new RestoreHelper();
        RestoreItem defaultItem = helper.findNewest();
        // Only an automatic, not-yet-upgrade newest item is turned into an upgrade point. Once
        // marked, it is no longer counted or trimmed as an automatic item. addItem re-adds it at
        // the end and saves.
        if (defaultItem != null && !defaultItem.userCreated &&
                !defaultItem.upgrade) {
            helper.restoreItems.remove(defaultItem);
            defaultItem.upgrade = true;
            defaultItem.name = AppDelegate.getAppContext()
                    .getString(R.string.global_upgrade, "5.4.11");
            helper.addItem(defaultItem);
        }
    }

    public static void restoreLatest() {
        RestoreHelper helper = new RestoreHelper();
        RestoreItem item = helper.findNewest();
        // Nothing happens when there are no restore points at all.
        if (item != null)
            applyRestore(item);
    }

    public static void applyRestore(RestoreItem item) {
        List<Topic> topics = new Topic().
                findAllWhere("subscription = 1");
        for (Topic topic : topics) {
            topic.notification = false;
            topic.subscription = false;
        }

        // Every topic that was subscribed is first cleared, including its notification flag, so
        // the restore replaces the current state rather than merging with it.
        new Topic().updateAll(topics);

        // Items with favoriteBlogIds go through MigrationHelper instead of the ID/tag matching
        // below.
        boolean needsReset = item.favoriteBlogIds != null && !item.favoriteBlogIds.isEmpty();
        if (needsReset)
            new MigrationHelper().restoreTopics(item);
        else {
            List<Topic> updates = new ArrayList<Topic>();
            for (Topic topic : (List<Topic>) new Topic().findAll()) {
                // A topic is restored if its ID or its tag matches, ignoring case. Notifications
                // are turned on only for topics that are also in pushTopicIds. The flag is set
                // after add, but it is the same object, so updateAll still writes it.
                if (isFavoriteTopic(topic, item)) {
                    topic.subscription = true;
                    updates.add(topic);

                    if (isPushTopic(topic, item))
                        topic.notification = true;
                }
            }

            new Topic().updateAll(updates);
        }

        // Sends the new notification state to OneSignal as tag deletions and additions.
        PushManager.getInstance().pushTagChanges();
    }

    /**
     * With no subscriptions there is nothing to save. An identical automatic point already in the
     * list is not duplicated; its date is refreshed instead, so it becomes the newest.
     */
    private void saveSubscriptions(boolean userCreated) {
        RestoreItem item = buildFromSubscriptions();
        if (item == null) {
            return;
        }
        item.userCreated = userCreated;

        RestoreItem savedItem = null;
        // Keeps the last match in list order. matches() never accepts user-created items, so a
        // user-created save always takes the add branch.
        for (RestoreItem i : restoreItems) {
            if (matches(item, i)) {
                savedItem = i;
            }
        }

        if (savedItem == null) {
            restoreItems.add(item);
            trimOldItems();
            save();
        } else if (savedItem != findOldestAutomatic()) {
            savedItem.dateCreated = new Date();
            save();
        }
    }

    public void reset() {
        restoreItems = new ArrayList<RestoreItem>();
        save();
    }

    public void addItem(RestoreItem item) {
        restoreItems.add(item);
        save();
    }

    /**
     * Snapshots the subscribed topics: non-empty tags go to favoriteTags, positive IDs go to
     * favoriteTopicIds, and those with notifications on also go to pushTopicIds. Returns null when
     * no topic is subscribed.
     */
    private RestoreItem buildFromSubscriptions() {
        List<Topic> subscribedTopics = new Topic().
                findAllWhere("subscription = 1");
        if (subscribedTopics.size() == 0) {
            return null;
        }

        RestoreItem item = new RestoreItem();
        for (Topic topic : subscribedTopics) {
            if (topic.tag != null && !topic.tag.isEmpty())
                item.favoriteTags.add(topic.tag);

            if (topic.topicID != null && !topic.topicID.isEmpty() && Integer.valueOf(topic.topicID) > 0) {
                item.favoriteTopicIds.add(topic.topicID);
                if (topic.notification)
                    item.pushTopicIds.add(topic.topicID);
            }
        }

        return item;
    }

    /**
     * Called right after one add, so removing a single item is enough to keep at most five
     * automatic points. Example: six automatic items → the one with the earliest dateCreated is
     * removed, leaving five. User-created and upgrade items do not count.
     */
    private void trimOldItems() {
        RestoreItem oldestItem = findOldestAutomatic();
        int automatics = 0;
        for (RestoreItem item : restoreItems) {
            if (!item.userCreated && !item.upgrade) {
                automatics++;
            }
        }

        int maxItems = 5;
        if (automatics > maxItems) {
            restoreItems.remove(oldestItem);
        }
    }

    private RestoreItem findOldestAutomatic() {
        RestoreItem oldestItem = null;
        for (RestoreItem item : restoreItems) {
            if (!item.userCreated && !item.upgrade) {
                // Uses a strict after() test, so among equal dates the first item in list order is
                // kept.
                if (oldestItem == null || oldestItem.dateCreated.after(item.dateCreated)) {
                    oldestItem = item;
                }
            }
        }

        return oldestItem;
    }

    /**
     * Looks at every item, including user-created and upgrade ones. Returns null for an empty
     * list.
     */
    private RestoreItem findNewest() {
        RestoreItem newestItem = null;
        for (RestoreItem item : restoreItems) {
            if (newestItem == null || newestItem.dateCreated.before(item.dateCreated))
                newestItem = item;
        }

        return newestItem;
    }

    private boolean matches(RestoreItem itemA, RestoreItem itemB) {
        // Ignore user created restore points
        if (itemA.userCreated || itemB.userCreated)
            return false;

        // The three lists are compared as unordered collections, so the same topics saved in a
        // different order still count as a match.
        if (!sameElements(itemA.favoriteTags, itemB.favoriteTags))
            return false;

        if (!sameElements(itemA.favoriteTopicIds, itemB.favoriteTopicIds))
            return false;

        if (!sameElements(itemA.pushTopicIds, itemB.pushTopicIds))
            return false;

        return true;
    }

    /**
     * Checks that the sizes are equal and that every element of a is in b.
     */
    private boolean sameElements(ArrayList<String> a, ArrayList<String> b) {
        if (a.size() != b.size())
            return false;

        for (String item : a) {
            if (!b.contains(item))
                return false;
        }

        return true;
    }

    private static boolean isPushTopic(Topic topic, RestoreItem item) {
        return containsIgnoreCase(topic.topicID, item.pushTopicIds);
    }

    private static boolean isFavoriteTopic(Topic topic, RestoreItem item) {
        return(containsIgnoreCase(topic.topicID, item.favoriteTopicIds) ||
                containsIgnoreCase(topic.tag, item.favoriteTags));
    }

    /**
     * A null value never matches. Comparison ignores case, so "ABC" matches "abc".
     */
    private static boolean containsIgnoreCase(String aString, List<String> strings) {
        if (aString == null)
            return false;

        for (String item : strings) {
            if (item.equalsIgnoreCase(aString)) {
                return true;
            }
        }

        return false;
    }

    private void save() {
        // This date pattern must match the one in load(), or stored dates would fail to parse when
        // read back.
        Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
        String json = gson.toJson(restoreItems);
        try {
            // MODE_PRIVATE replaces the whole file each time, so the file always holds the full
            // current list. A write error is only printed and the in-memory list stays as it is.
            OutputStreamWriter writer = new OutputStreamWriter(AppDelegate.getAppContext()
                    .openFileOutput(fileName, Context.MODE_PRIVATE));
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void load() {
        try {
            InputStream inputStream = AppDelegate.getAppContext().openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String receiveString = "";
                // Lines are joined without separators; this is harmless for JSON, where line
                // breaks only separate tokens.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();

                Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
                Type type = new TypeToken<ArrayList<RestoreItem>>() {}.getType();
                restoreItems = gson.fromJson(stringBuilder.toString(), type);
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
            Log.e("RestoreHelper", "Can not read file: " + e.toString());
        }
        catch (JsonSyntaxException ex) {
            Log.e("ResotreHelper", "Json Syntax " + ex.toString());
            if (Fabric.isInitialized()) {
                Crashlytics.logException(ex);
            }
        }
        if (restoreItems == null)
            restoreItems = new ArrayList<RestoreItem>();
    }
}
