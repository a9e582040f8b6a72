/*
 * Moves favourites stored as comma-separated lists under three default shared preference keys into
 * the restore system and then into topic subscriptions. hasLegacyData reports whether such lists,
 * or a restore item with the legacy name, remain, and clears the pending flag in Preferences when
 * none do. migrate builds that restore item from the lists, deletes the keys and passes the item
 * to RestoreHelper.applyRestore. restoreTopics loads a server mapping from old blog ids and tags
 * to topic ids and marks matching saved topics as subscribed and notified. Completion is announced
 * with a local MigrationV5Notification broadcast.
 */
package com.pelnenia.pelnenia.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MigrationHelper {
    /**
     * Keys of the comma-separated lists; migrate removes all three after reading them.
     */
    private static String tagListKey = "fan_taglist_combined";
    private static String blogIdListKey = "fan_idlist_combined";
    private static String pushIdListKey = "fan_pushidlist_combined";
    /**
     * Marks the restore item built from these lists; it is matched ignoring case, so an earlier
     * migration's item is found again.
     */
    private static String legacyItemName = "Before V5";

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppDelegate.getAppContext());
    }

    public boolean hasLegacyData() {
        // A missing or empty value splits to an empty list, so only a stored non-empty string
        // counts; the push list alone is not checked.
        List<String> blogIds = splitList(getPreferences().getString(blogIdListKey, ""));
        if (blogIds.size() > 0) return true;

        List<String> tags = splitList(getPreferences().getString(tagListKey, ""));
        if (tags.size() > 0) return true;

        // a restore item left by an earlier migration also counts
        List<RestoreItem> items = RestoreHelper.getRestoreItems();
        for (RestoreItem item : items) {
            if (item.name != null && item.name.equalsIgnoreCase(legacyItemName))
                return true;
        }

        // Reached only when nothing is left to migrate, so this query also clears the pending flag
        // as a side effect.
        Preferences.setFiveMigrationPending(false);
        return false;
    }

    public void migrate() {
        List<RestoreItem> existingItems = RestoreHelper.getRestoreItems();

        // reuse the restore item of an earlier migration if there is one
        RestoreItem item = null;
        // There is no break, so with several matching items the last one is used.
        for (RestoreItem existingItem : existingItems) {
            if (existingItem.name != null && existingItem.name.equalsIgnoreCase(legacyItemName))
                item = existingItem;
        }

        if (item == null) {
            item = new RestoreItem();
            // Example: a stored "12,34" gives the list ["12", "34"].
            item.favoriteBlogIds = splitList(getPreferences().getString(blogIdListKey, ""));
            item.favoriteTags = splitList(getPreferences().getString(tagListKey, ""));
            item.pushBlogIds = splitList(getPreferences().getString(pushIdListKey, ""));
            item.userCreated = true;
            item.dateCreated = new Date();
            item.name = legacyItemName;

            // Push ids alone do not make the item worth saving, because push matches below are
            // applied only to blogs and topics that are also favourites.
            boolean shouldSave = item.favoriteBlogIds.size() > 0 || item.favoriteTags.size() > 0;
            if (shouldSave) {
                RestoreHelper restoreHelper = new RestoreHelper();
                restoreHelper.addItem(item);
            }

            // The keys are removed whether or not the item was saved, so afterwards hasLegacyData
            // depends only on the stored restore item.
            getPreferences().edit().remove(pushIdListKey).apply();
            getPreferences().edit().remove(blogIdListKey).apply();
            getPreferences().edit().remove(tagListKey).apply();

            // Nothing to restore: the flag is cleared and completion is broadcast at once,
            // skipping applyRestore.
            if (!shouldSave) {
                Preferences.setFiveMigrationPending(false);
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("MigrationV5Notification"));
                return;
            }

        }

        // Runs both for a newly saved item and for one reused from an earlier migration.
        RestoreHelper.applyRestore(item);
    }

    /**
     * Splits on commas with no trimming, so "a, b" gives "a" and " b"; a null or empty string
     * gives an empty list.
     */
    private static ArrayList<String> splitList(String input) {
        ArrayList<String> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(input)) {
            String[] splits = input.split(",");
            for (String blogName : splits) {
                ret.add(blogName);
            }
        }
        return ret;
    }

    // maps the old blog ids and tags of the item to topics and subscribes to them
    public void restoreTopics(final RestoreItem item) {
        WebServiceHelper.getInstance().loadTopicMapping(new WebServiceHelper.JsonCallback() {
            @Override
            public void onJson(JsonElement response) {

                // Both lists are rebuilt on each response, replacing any topic ids the item
                // already held.
                item.favoriteTopicIds = new ArrayList<>();
                item.pushTopicIds = new ArrayList<>();

                // Each entry should be an object with topic_ids and, optionally, blog_id and
                // old_tag; other shapes and empty topic_ids are skipped.
                if (response.isJsonArray()) {
                    for (int i = 0; i < ((JsonArray) response).size(); i++) {
                        JsonElement element = ((JsonArray) response).get(i);

                        if (element.isJsonObject()) {
                            JsonObject itemObject = (JsonObject) element;
                            if (itemObject.has("topic_ids")) {
                                JsonArray topicIds = itemObject.getAsJsonArray("topic_ids");
                                if (topicIds.size() > 0) {
                                    String blog_id;
                                    if (itemObject.has("blog_id")) {
                                        blog_id = itemObject.get("blog_id").getAsString();
                                    } else {
                                        blog_id = null;
                                    }
                                    String tag = null;
                                    if (itemObject.has("old_tag")) {
                                        tag = itemObject.get("old_tag").getAsString();
                                    }

                                    // Example: with favoriteBlogIds ["12"] and pushBlogIds ["12"],
                                    // an entry with blog_id "12" and topic_ids [7, 8] adds "7" and
                                    // "8" to both topic id lists; with empty pushBlogIds only
                                    // favourites get them.
                                    if (matchFavoriteBlog(blog_id, tag, item)) {
                                        List<String> topicIdStrings = new ArrayList<>();
                                        for (int k = 0; k < topicIds.size(); k++) {
                                            topicIdStrings.add(topicIds.get(k).getAsString());
                                        }

                                        item.favoriteTopicIds.addAll(topicIdStrings);

                                        if (matchPushBlog(blog_id, item)) {
                                            item.pushTopicIds.addAll(topicIdStrings);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                List<Topic> newtopics = new ArrayList<>();

                // Every stored topic is tested; a match on topic id, tag or blog id subscribes it,
                // and a push match also turns on its notification.
                List<Topic> saved = new Topic().findAll();
                for (Topic t : saved) {
                    if (matchFavoriteTopic(t, item)) {
                        t.subscription = true;
                        newtopics.add(t);

                        if (matchPushTopic(t, item)) {
                            t.notification = true;
                        }
                    }
                }

                Topic topicdao = new Topic();
                // Only matched topics are passed in, and no topic is unsubscribed here.
                topicdao.updateAll(newtopics);

                RestoreHelper.saveAutomatic();

                Preferences.setFiveMigrationPending(false);
                // Two broadcasts follow: the migration notice and a separate one because topic
                // flags changed.
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("MigrationV5Notification"));
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("TopicsUpdatedNotification"));

            }

            @Override
            public void onResult(boolean retry) {
                // Only the completion notice is sent here; the pending flag and the topics are
                // left unchanged.
                LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("MigrationV5Notification"));
            }
        });
    }

    private boolean matchPushBlog(String blog_id, RestoreItem item) {
        return containsIgnoreCase(blog_id, item.pushBlogIds);
    }

    private boolean matchFavoriteBlog(String blog_id, String tag, RestoreItem item) {
        return containsIgnoreCase(blog_id, item.favoriteBlogIds) || containsIgnoreCase(tag, item.favoriteTags);
    }

    private boolean matchPushTopic(Topic topic, RestoreItem item) {
        return containsIgnoreCase(topic.topicID, item.pushTopicIds) || containsIgnoreCase(topic.blogID, item.pushBlogIds);
    }

    private boolean matchFavoriteTopic(Topic topic, RestoreItem item) {
        return containsIgnoreCase(topic.topicID, item.favoriteTopicIds) || containsIgnoreCase(topic.tag, item.favoriteTags) || containsIgnoreCase(topic.blogID, item.favoriteBlogIds);
    }

    /**
     * Null input never matches, and the comparison ignores case, so "Abc" matches "abc".
     */
    private boolean containsIgnoreCase(String input, List<String> values) {
        if (input == null) return false;
        for (String string : values) {
            if (string.equalsIgnoreCase(input)) {
                return true;
            }
        }
        return false;
    }
}
