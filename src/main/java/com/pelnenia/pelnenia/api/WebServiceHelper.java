/*
 * Fetches app configuration, topic trees, trending and nearby topics and article feeds from the
 * backend through ApiClient, and stores the configuration and topic data in local model tables.
 * loadSettings stores the flattened settings first, because every other loader takes its endpoint
 * URL from a stored Setting; a loader that finds no URL calls loadSettings once, and loadSettings
 * then calls that loader again with settingsRetry set to true. After a topic load, stale rows are
 * pruned and trending topics are refreshed, and listeners are told through local broadcasts. The
 * article and post feeds each keep one call in flight, cancelling the previous one before a new
 * request starts. The singleton holds shared state: load flags, the byline read from settings and
 * the active calls.
 */
package com.pelnenia.pelnenia.api;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavonix.database.modelobjects.ModelPersister;
import com.quavonix.database.modelobjects.OrderClause;
import com.quavonix.util.BackgroundRunner;
import com.quavonix.util.Clock;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.LocationHelper;
import com.pelnenia.pelnenia.util.MigrationHelper;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.RestoreHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * All work is reached through getInstance(), so the flags, byline and in-flight calls below are
 * shared by every caller in the process.
 */
public class WebServiceHelper {
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static WebServiceHelper instance;

    /**
     * Set to true only after a settings response has been persisted and the settings broadcast has
     * been sent.
     */
    public boolean settingsLoaded = false;
    /**
     * Set to true once a topics load has persisted, pruned and synced its data and has started the
     * trending load.
     */
    public boolean topicsLoaded = false;
    /**
     * Never set to true in this class; a topics load clears it when it performs a pending restore.
     */
    public boolean needsReload = false;

    /**
     * Filled from the "mobile_byline" setting after each settings load and passed to
     * Post.fromJsonArray when articles or posts are parsed, so it stays null until the first
     * settings load finishes.
     */
    private String mobileByline = null;
    /**
     * The call started by requestPosts that has not completed yet; fetchPosts cancels it before
     * sending a new one, and both outcome handlers reset it to null.
     */
    private retrofit2.Call activePostsCall;
    /**
     * Same role as activePostsCall, but for the video/article feed built on the video setting URL.
     */
    private retrofit2.Call activeArticlesCall;

    private WebServiceHelper() {}

    /**
     * Lazy creation without synchronization, so it assumes callers are on one thread, normally the
     * main thread.
     */
    public static WebServiceHelper getInstance() {
        if (instance == null) {
            instance = new WebServiceHelper();
        }

        return instance;
    }

    /* Callbacks */

    public interface ResultCallback {
        /**
         * Base callback: loaders pass false here when they cannot build a request or when a
         * request fails.
         */
        void onResult(boolean success);
    }

    /**
     * Receives onDone when a load chain completes; failures still arrive through onResult.
     */
    public interface DoneCallback extends ResultCallback {
        void onDone();
    }

    /**
     * Receives the parsed root element unchanged; used by the topic-mapping load.
     */
    public interface JsonCallback extends ResultCallback {
        void onJson(JsonElement root);
    }

    /**
     * Feed callback: onResult(List) carries the sorted posts, onNoData reports status 520, and
     * onResult(boolean) reports other failures.
     */
    public interface ListCallback extends ResultCallback {
        void onNoData();
        void onResult(List<Post> list);
    }

    /**
     * Shared failure path for every request. A body is logged only when it is present. The
     * callback then gets onResult(true) only when errorCode is -1234 (kept in isCancelled); any
     * other code yields onResult(false).
     */
    private void logLoadError(String message, ResponseBody error, int errorCode, ResultCallback callback) {
        if (error != null) {
            Log.e("WebServiceHelper", message + ": " + Integer.toString(errorCode) + " " + error);
        }

        boolean isCancelled = errorCode == -1234;

        if (callback != null) {
            callback.onResult(isCancelled);
        }
    }

    /* Settings */

    public String getSettingsUrl() {
        // The build number 1278 is appended as app_build_android, using "?" or "&" depending on
        // whether the path already has a query. For example, ".../settings" becomes
        // ".../settings?app_build_android=1278".
        String url = getSettingsPath();

        if (!url.contains("?")) {
            url = url + "?" + "app_build_android" + "=" + String.valueOf(1278);
        } else {
            url = url + "&" + "app_build_android" + "=" + String.valueOf(1278);
        }

        return url;
    }

    private String getSettingsPath() {
        // Whatever ApiClient.buildUrl returns for "settings" is both fetched by loadSettings and
        // shown by getSettingsUrl.
        return ApiClient.buildUrl("settings");
    }

    /**
     * Shorthand for the full overload, with no Activity; a nearby load chained from here passes
     * null to LocationHelper.
     */
    public void loadSettings(Boolean loadTopics, Boolean loadNearby, DoneCallback callback) {
        loadSettings(loadTopics, loadNearby, null, callback);
    }

    /**
     * After the settings are persisted, at most one follow-up load runs: topics if loadTopics is
     * true, otherwise nearby if loadNearby is true. Passing both as true loads only topics. The
     * callback is handed to that follow-up, so the caller hears back when the whole chain ends.
     */
    public void loadSettings(final Boolean loadTopics, final Boolean loadNearby, final Activity activity, final DoneCallback callback) {
        // Start time for logTiming; the end time is taken when the response arrives, before
        // persisting starts.
        final Date startLoad = new Date();
        Map<String, String> params = new HashMap<>();
        // The build number is sent here as a query parameter rather than appended to the path as
        // in getSettingsUrl.
        params.put("app_build_android", String.valueOf(1278));

        String path = getSettingsPath();

        ApiClient.enqueueJson(ApiClient.getService().fetchJson(path, params), new ApiClient.ApiCallback() {

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                logLoadError("Load Settings", request, errorCode, callback);
            }

            @Override
            public void onSuccess(JsonElement json) {
                final Date endLoad = new Date();

                // A response that is not an array leaves settingArray empty, so only the restore
                // setting below gets persisted.
                JsonArray settingArray = new JsonArray();
                if (json.isJsonArray()) {
                    // the data is groups of array map map
                    // need to drill down into each of these to get the settings
                    for (JsonElement elements : json.getAsJsonArray()) {
                        if (elements.isJsonObject()) {
                            for (Map.Entry<String, JsonElement> group : elements.getAsJsonObject().entrySet()) {
                                if (group.getValue().isJsonObject()) {
                                    for (Map.Entry<String, JsonElement> setting : group.getValue().getAsJsonObject().entrySet()) {
                                        if (setting.getValue().isJsonObject()) {
                                            for (Map.Entry<String, JsonElement> settingMap : setting.getValue().getAsJsonObject().entrySet()) {
                                                if (settingMap.getValue().isJsonObject()) {
                                                    JsonObject settingJson = settingMap.getValue().getAsJsonObject();
                                                    // Each setting object is tagged with the key of the
                                                    // map that holds it, one level above the setting
                                                    // itself. For example, in
                                                    // [{"g":{"mainnav":{"x":{...}}}}] the object under
                                                    // "x" gets setting_group "mainnav".
                                                    settingJson.addProperty("setting_group", setting.getKey());

                                                    settingArray.add(settingJson);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // A local-only restore setting is added to every batch so it survives the
                // delete-missing step below and always appears in the "settings" group with sort
                // key 5432.
                JsonObject restoreSetting = new JsonObject();
                restoreSetting.addProperty("setting_name", AppDelegate.getAppContext().getString(R.string.settings_restore));
                restoreSetting.addProperty("setting_group", "settings");
                restoreSetting.addProperty("setting_value", Setting.getRestoreType());
                restoreSetting.addProperty("sort_key", "5432");
                settingArray.add(restoreSetting);

                // The instance only serves to reach the persister; the rows come from
                // settingArray.
                Setting tempSetting = new Setting();
                tempSetting.persistElement(settingArray, new ModelPersister.ResultCallback() {

                    @Override
                    public void onResult(List<Object> updatedIDs) {
                        Setting dummySetting = new Setting();
                        // Deletes every stored setting whose key was not in this response, so the
                        // table mirrors the latest server list plus the restore entry. If the
                        // persister reports null ids, joinIds yields NULL and nothing is deleted.
                        String deleteWhere = dummySetting.getPrimaryKey() + " NOT IN (" + joinIds(updatedIDs) + ")";
                        dummySetting.deleteWhere(deleteWhere);

                        // Runs after the stale settings are removed, so trending and nearby
                        // placeholder sections follow the settings just saved.
                        syncGlobalSections();

                        // Read before the follow-up loads so any posts parsed later in the chain
                        // use the new byline.
                        mobileByline = Setting.findKeyValue("mobile_byline");

                        // These calls pass settingsRetry=true, so a URL that is still missing ends
                        // in a failure callback rather than another settings load.
                        if (loadTopics) {
                            loadTopics(true, callback);
                        } else if (loadNearby) {
                            loadNearbyTopics(true, activity, callback);
                        } else {
                            if (callback != null) {
                                callback.onDone();
                            }
                        }

                        // The flag and the broadcast come after the follow-up load has only been
                        // started, not finished, so listeners may see new settings before the
                        // topics arrive.
                        settingsLoaded = true;

                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppDelegate.getAppContext());
                        Intent settingsUpdate = new Intent("SettingsUpdatedNotification");
                        localBroadcastManager.sendBroadcast(settingsUpdate);

                        // endLoad was captured on response arrival, so the "System Time" part of
                        // the timing covers parsing and persisting.
                        logTiming("Load Settings", startLoad, endLoad);
                    }
                });
            }
        });
    }

    /* Topics */

    public String getTopicsUrl() {
        // The topics endpoint is the URL of the browse setting; an empty or missing URL counts as
        // no URL.
        Setting browseSetting = Setting.buildWhere(Setting.getBrowseKey());
        if ((browseSetting != null) && !(browseSetting.url == null || browseSetting.url.isEmpty())) {
            return browseSetting.url;
        }

        return null;
    }

    /**
     * When settingsRetry is false and no browse URL is stored, settings are loaded first and then
     * call back here with true, which limits the retry to one. The caller's callback finally
     * completes through the trending load chained at the end.
     */
    public void loadTopics(Boolean settingsRetry, DoneCallback callback) {
        String topicsUrl = getTopicsUrl();
        if (topicsUrl == null) {
            if (!settingsRetry) {
                loadSettings(true, false, callback);
            } else if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // The stored URL is split into a base path and a parameter map so Retrofit gets them
        // separately; a URL that cannot be stripped fails at once.
        String baseUrl = ApiClient.stripQuery(topicsUrl);
        if (baseUrl == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        Map<String, String> params = ApiClient.parseQuery(topicsUrl);
        final Date startLoad = new Date();

        ApiClient.enqueueJson(ApiClient.getService().fetchJson(baseUrl, params), new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(JsonElement json) {
                final Date endLoad = new Date();

                // Only the first top-level entry is examined (the loop breaks after one pass): if
                // its value has a "children" key, the whole response is parsed as a recursive
                // section tree. An empty response leaves hasSections false.
                Boolean hasSections = false;
                for (Map.Entry<String, JsonElement> elements : json.getAsJsonObject().entrySet()) {
                    if (elements.getValue().getAsJsonObject().has("children")) {
                        hasSections = true;
                    }
                    break;
                }

                JsonArray topicsArray = new JsonArray();

                if (hasSections) {
                    // Tree form: the recursive parser turns each "children" level into nested
                    // groups or topics.
                    topicsArray = parseTopicTree(json);
                } else {
                    //group/topic
                    for (Map.Entry<String, JsonElement> elements : json.getAsJsonObject().entrySet()) {
                        String itemName = elements.getKey();

                        // The trending bucket is skipped here because trending topics come from
                        // their own endpoint in loadTrendingTopics.
                        if (!itemName.equalsIgnoreCase("TRENDING TOPICS")) {
                            JsonObject sectionJson = new JsonObject();

                            sectionJson.addProperty("sectionName", itemName);

                            JsonArray groupArray = new JsonArray();
                            JsonArray topicArray = new JsonArray();

                            for (Map.Entry<String, JsonElement> groups : elements.getValue().getAsJsonObject().entrySet()) {
                                String groupName = groups.getKey();

                                // "sortkey" and "logo" are section attributes and are copied onto
                                // the section object as they are; every other key names a group or
                                // a topic.
                                if (!(groupName.equalsIgnoreCase("sortkey") || groupName.equalsIgnoreCase("logo"))) {
                                    if (groups.getValue().isJsonArray()) { //this is a group of topics
                                        JsonObject temp = new JsonObject();
                                        temp.addProperty("groupName", groupName);
                                        temp.add("topics", groups.getValue());
                                        groupArray.add(temp);
                                    } else if (groups.getValue().isJsonObject()){//add topic to group
                                        JsonObject temp = groups.getValue().getAsJsonObject();//get topic object
                                        // Only all-digit keys also go into topicArray. For
                                        // example, "42" counts as a topic id and "Sports" does
                                        // not, but both are still kept in groupArray.
                                        if (groupName.matches("[0-9]+")) {
                                            topicArray.add(temp);
                                        }

                                        // This mutates the object inside the response, so the same
                                        // JsonObject carries groupName whether it ends up under
                                        // topics or groups.
                                        temp.addProperty("groupName", groupName);
                                        groupArray.add(temp);//go ahead and keep it in group just in case its a valid group
                                    }
                                } else {
                                    sectionJson.add(groupName, groups.getValue());
                                }
                            }

                            // Equal sizes are also reached by a section with no group entries at
                            // all (0 == 0), which then stores an empty "topics" array.
                            if (topicArray.size() == groupArray.size()) {//this means that our array has only topics, so we put it in here!
                                sectionJson.add("topics", topicArray);
                            } else {
                                sectionJson.add("groups", groupArray);
                            }
                            topicsArray.add(sectionJson);
                        }
                    }
                }

                (hasSections && !AppDelegate.getAppContext().getResources().getBoolean(R.bool.has3Sections) ? new Group() : new Section())
                        .persistArray(topicsArray, new ModelPersister.CompletionCallback() {

                    @Override
                    public void onComplete() {

                        // Pruning and section sync run off the main thread; done() then runs the
                        // follow-up steps once both have finished.
                        BackgroundRunner.run(new BackgroundRunner.Task() {

                            @Override
                            public void work() {
                                // Pruning must come after the persist so the fresh rows already
                                // carry new coreDataUpdated stamps and are not hidden or deleted.
                                pruneStaleContent();
                                syncGlobalSections();
                            }

                            @Override
                            public void done() {
                                // Migration and restore run only after topic rows exist, since
                                // both work on the stored topic data.
                                if (Preferences.isFiveMigrationPending()) {
                                    // Do migration
                                    MigrationHelper migration = new MigrationHelper();
                                    migration.migrate();
                                }

                                // The flag is cleared before restoring, so a restore that fails
                                // does not run again on the next topics load.
                                if (Preferences.needsRestore()) {
                                    Preferences.setNeedsRestore(false);
                                    RestoreHelper.restoreLatest();
                                    needsReload = false;
                                }

                                logTiming("Load Topics", startLoad, endLoad);
                                // Trending is loaded with settingsRetry=true and gets the caller's
                                // callback, so onDone fires only after trending topics are stored
                                // too.
                                loadTrendingTopics(true, callback);

                                // The flag is set after trending has only been started, so it
                                // means topics are stored, not that trending has finished.
                                topicsLoaded = true;

                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppDelegate.getAppContext());
                                Intent topicsUpdate = new Intent("TopicsUpdatedNotification");
                                localBroadcastManager.sendBroadcast(topicsUpdate);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                logLoadError("Load Topics", request, errorCode, callback);
            }
        });
    }

    /**
     * Each key at this level becomes one object with itemID set to that key. A "children" array
     * becomes "topics", a "children" object recurses into "groups", and every other field is
     * copied as it is. For example, {"7":{"name":"A","children":{"9":{...}}}} yields [{itemID:"7",
     * name:"A", groups:[{itemID:"9",...}]}].
     */
    private JsonArray parseTopicTree(JsonElement parentTopic) {
        JsonArray thisLevelTopics = new JsonArray();
        for (Map.Entry<String, JsonElement> elements : parentTopic.getAsJsonObject().entrySet()) {
            String itemId = elements.getKey();

            JsonObject tempMap = new JsonObject();
            tempMap.addProperty("itemID", itemId);

            for (Map.Entry<String, JsonElement> groups : elements.getValue().getAsJsonObject().entrySet()) {
                String groupName = groups.getKey();
                if (groupName.equalsIgnoreCase("children")) {
                    if (groups.getValue().isJsonArray()) { //this is a group of topics
                        tempMap.add("topics", groups.getValue());
                    } else {
                        // Recursion ends at any level whose children value is an array or that has
                        // no "children" key.
                        tempMap.add("groups", parseTopicTree(groups.getValue()));
                    }
                } else {
                    tempMap.add(groupName, groups.getValue());
                }
            }
            thisLevelTopics.add(tempMap);
        }

        return thisLevelTopics;
    }

    /* Trending */

    public String getTrendingUrl() {
        // The trending endpoint is the URL of the trending setting; an empty URL is treated like a
        // missing one.
        Setting trendingSetting = Setting.buildWhere(Setting.getTrendingKey());
        if ((trendingSetting != null) && !(trendingSetting.url == null || trendingSetting.url.isEmpty())) {
            return trendingSetting.url;
        }

        return null;
    }

    /**
     * A missing URL on the first try starts loadSettings(true, false), which loads topics and,
     * through them, trending again. On retry a missing URL calls onDone rather than reporting
     * failure, so topic loading still counts as done when no trending is configured.
     */
    public void loadTrendingTopics(final Boolean settingsRetry, final DoneCallback callback) {
        String trendingUrl = getTrendingUrl();
        if (trendingUrl == null) {
            if (!settingsRetry) {
                loadSettings(true, false, callback);
            } else if (callback != null) {
                callback.onDone();
            }
            return;
        }

        String baseUrl = ApiClient.stripQuery(trendingUrl);
        if (baseUrl == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        Map<String, String> params = ApiClient.parseQuery(trendingUrl);
        final Date startLoad = new Date();

        ApiClient.enqueueJson(ApiClient.getService().fetchJson(baseUrl, params), new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(JsonElement json) {
                final Date endLoad = new Date();

                JsonArray trendingArray = new JsonArray();

                // Expected shape: an object of buckets, each an object of topic objects keyed by
                // id, plus an optional sortkey entry.
                if (json.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> elements : json.getAsJsonObject().entrySet()) {
                        for (Map.Entry<String, JsonElement> topics : elements.getValue().getAsJsonObject().entrySet()) {
                            // Each topic is flagged trending in the response itself before it is
                            // persisted.
                            if (!topics.getKey().equalsIgnoreCase("sortkey")) {//don't include this element
                                JsonObject topicJson = topics.getValue().getAsJsonObject();
                                topicJson.addProperty("trending", true);
                                trendingArray.add(topicJson);
                            }
                        }
                    }
                }

                // persistArrayWithResult reports the ids written, which the background step below
                // uses to find topics that dropped out.
                Topic topicEntity = new Topic();
                topicEntity.persistArrayWithResult(trendingArray, new ModelPersister.ResultCallback() {
                    @Override
                    public void onResult(List<Object> updatedIDs) {

                        BackgroundRunner.run(new BackgroundRunner.Task() {

                            @Override
                            public void work() {
                                Topic dummyTopic = new Topic();
                                // Topics still marked trending but absent from this response lose
                                // the flag; they are updated, not deleted. When the ids are null,
                                // joinIds gives NULL and no row matches.
                                String whereClause = "trending == 1 AND id NOT IN (" + joinIds(updatedIDs) + ")";

                                List<Topic> notUpdated = dummyTopic.findAllWhere(whereClause);

                                for (Topic nextTopic : notUpdated) {
                                    nextTopic.trending = false;
                                }

                                dummyTopic.updateAll(notUpdated);
                            }

                            @Override
                            public void done() {
                                // The caller's callback runs before the broadcast, so callback
                                // code sees the trending flags already updated.
                                if (callback != null) {
                                    callback.onDone();
                                }

                                logTiming("Load Trending Topics", startLoad, endLoad);

                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppDelegate.getAppContext());
                                Intent topicsUpdate = new Intent("TopicsUpdatedNotification");
                                localBroadcastManager.sendBroadcast(topicsUpdate);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                logLoadError("Load Trending Topics", request, errorCode, callback);
            }
        });
    }

    /* Nearby */

    public String getNearbyUrl() {
        // The nearby endpoint is the URL of the nearby setting; empty counts as missing.
        Setting nearbySetting = Setting.buildWhere(Setting.getNearbyKey());
        if ((nearbySetting != null) && !(nearbySetting.url == null || nearbySetting.url.isEmpty())) {
            return nearbySetting.url;
        }

        return null;
    }

    /**
     * Adds the last known coordinates to the nearby URL for display or sharing. For example,
     * ".../nearby?x=1" with lat 40.1 and lon -3.2 becomes ".../nearby?x=1&lat=40.1&lon=-3.2". With
     * no known location the bare URL is returned, and null when no URL is stored.
     */
    public String getNearbyUrlWithLocation() {
        String returnString = getNearbyUrl();

        if (returnString != null) {
            Location lastLocation = LocationHelper.getLastLocation();
            if (lastLocation != null) {
                if (!returnString.contains("?")) {
                    returnString = returnString + "?" + "lat" + "=" + String.valueOf(lastLocation.getLatitude());
                } else {
                    returnString = returnString + "&" + "lat" + "=" + String.valueOf(lastLocation.getLatitude());
                }
                // "lon" always follows with "&" because "lat" has just been appended.
                returnString = returnString + "&" + "lon" + "=" + String.valueOf(lastLocation.getLongitude());
            }
        }

        return returnString;
    }

    /**
     * The Activity is passed to LocationHelper, which reports a location through its callback; the
     * request is sent only from that callback. On the first try a missing URL triggers
     * loadSettings(false, true) with the same activity, which comes back here with
     * settingsRetry=true.
     */
    public void loadNearbyTopics(final Boolean settingsRetry, Activity activity, final DoneCallback callback) {
        String nearbyUrl = getNearbyUrl();
        if (nearbyUrl == null) {
            if (!settingsRetry) {
                loadSettings(false, true, activity, callback);
            } else if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        final String baseUrl = ApiClient.stripQuery(nearbyUrl);
        if (baseUrl == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Under Espresso no location lookup or network call is made, and the load reports done at
        // once.
        if (Preferences.isRunningEspresso()) {
            if (callback != null) {
                callback.onDone();
            }
            return;
        }

        // Parsed once here and captured by the location callback; lat and lon added below replace
        // any lat or lon already in the stored URL.
        final Map<String, String> params = ApiClient.parseQuery(nearbyUrl);

        new LocationHelper(activity, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationFound(Location location) {
                // A null location skips the request and still calls onDone, so stored nearby
                // topics stay as they were.
                if (location != null) {
                    final Date startLoad = new Date();
                    params.put("lat",String.valueOf(location.getLatitude()));
                    params.put("lon",String.valueOf(location.getLongitude()));

                    ApiClient.enqueueJson(ApiClient.getService().fetchJson(baseUrl, params), new ApiClient.ApiCallback() {

                        @Override
                        public void onSuccess(JsonElement json) {
                            final Date endLoad = new Date();

                            // Each array element must be an object because getAsJsonObject is
                            // called on it; a non-array response is persisted without the nearby
                            // flag.
                            if (json.isJsonArray()) {
                                for (JsonElement nextTopic : json.getAsJsonArray()) {
                                    JsonObject topicJson = nextTopic.getAsJsonObject();
                                    topicJson.addProperty("nearby", true);
                                }
                            }

                            Topic topicEntity = new Topic();
                            // The whole response element is persisted, not a rebuilt array, so the
                            // flags set above are written with it.
                            topicEntity.persistElement(json, new ModelPersister.ResultCallback() {
                                @Override
                                public void onResult(List<Object> updatedIDs) {

                                    BackgroundRunner.run(new BackgroundRunner.Task() {

                                        @Override
                                        public void work() {
                                            Topic dummyTopic = new Topic();
                                            // Same clearing rule as trending: rows still marked
                                            // nearby that this response did not return lose the
                                            // flag.
                                            String whereClause = "nearby = 1 AND id NOT IN (" + joinIds(updatedIDs) + ")";

                                            List<Topic> notUpdated = dummyTopic.findAllWhere(whereClause);

                                            for (Topic nextTopic : notUpdated) {
                                                nextTopic.nearby = false;
                                            }

                                            dummyTopic.updateAll(notUpdated);
                                        }

                                        @Override
                                        public void done() {
                                            if (callback != null) {
                                                callback.onDone();
                                            }

                                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppDelegate.getAppContext());
                                            Intent topicsUpdate = new Intent("TopicsUpdatedNotification");
                                            localBroadcastManager.sendBroadcast(topicsUpdate);

                                            logTiming("Load Nearby Topics", startLoad, endLoad);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(ResponseBody request, int errorCode) {
                            logLoadError("Load Nearby Topics", request, errorCode, callback);
                        }
                    });

                } else {
                    if (callback != null) {
                        callback.onDone();
                    }
                }
            }
        });
    }

    /* HELPERS */

    private String joinIds(List<Object> idList) {
        // A save that failed reports no ids: "NOT IN (NULL)" then matches no row, so nothing stored is dropped.
        if (idList == null) {
            return "NULL";
        }
        // Null ids are skipped and the rest are joined with commas, so [3, null, 7] gives "3,7".
        // An empty list gives an empty string.
        String idString = "";
        Boolean firstID = true;
        for (Object id : idList) {
            if (id != null) {
                if (!firstID) {
                    idString = idString + ",";
                } else {
                    firstID = false;
                }

                idString = idString + id;
            }
        }

        return idString;
    }

    /**
     * Runs on a background thread after a topics persist. It hides or deletes sections, groups and
     * topics that this load did not refresh, sets sort positions of groups when groups can be
     * re-sorted, and deletes groups with no topics and sections with no groups or topics. Changes
     * collect in hiddenList (rows to update) and deleteList (rows to delete) and are written
     * together at the end.
     */
    private void pruneStaleContent() {
        //delete anything older than 7 days
        //hide anything older than 5 minutes
        List<Object> hiddenList = new ArrayList<>();
        // hiddenList also receives groups whose sortOrder changed, since it serves as the list of
        // rows to update.
        List<Object> deleteList = new ArrayList<>();

        //Cleanup Data
        Long time = (Long) new Topic().queryValue("coreDataUpdated", Long.class, Arrays.asList(
                (new OrderClause("coreDataUpdated", false))
        ));

        // The reference time is the coreDataUpdated value chosen by the ordering clause, not the
        // device clock; with no topics stored, only the group and section passes below run.
        if (time != null) {
            // 7*24*60*60*1000 = 604,800,000 ms, which fits in an int before it is subtracted from
            // the Long. Rows stamped at or before time minus seven days are deleted outright.
            Long lastWeek = time - 7 * (24 * 60 * 60 * 1000);//minus seven days
            (new Section()).deleteWhere("coreDataUpdated <= " + lastWeek); //delete older than 7 days
            (new Group()).deleteWhere("coreDataUpdated <= " + lastWeek); //delete older than 7 days
            (new Topic()).deleteWhere("coreDataUpdated <= " + lastWeek); //delete older than 7 days

            // 5*60*1000 = 300,000 ms; rows at or before five minutes before the reference are only
            // flagged hidden, so the next update can show them again.
            Long lastUpdate = time - 5 * (60 * 1000);//minus five minutes
            List<Section> hideSections = (new Section()).findAllWhere("coreDataUpdated <= " + lastUpdate); //hide older than 5 minutes
            List<Group> hideGroups = (new Group()).findAllWhere("coreDataUpdated <= " + lastUpdate); //hide older than 5 minutes
            List<Topic> hideTopics = (new Topic()).findAllWhere("coreDataUpdated <= " + lastUpdate); //hide older than 5 minutes
            for (Section nextSection : hideSections) {
                nextSection.hidden = true;
                hiddenList.add(nextSection);
            }
            for (Group nextGroup : hideGroups) {
                nextGroup.hidden = true;
                hiddenList.add(nextGroup);
            }
            for (Topic nextTopic : hideTopics) {
                nextTopic.hidden = true;
                hiddenList.add(nextTopic);
            }
        }

        // This reads groups after the deletes above, so removed groups are not counted.
        List<Group> groupArray = (new Group()).findAll();

        // Groups are re-sorted only when no group has a groupDBID; once any group has one, the
        // stored order is kept.
        Integer groupCount = (new Group()).countWhere("groupDBID NOT null");
        boolean canSortGroups = groupCount <= 0;

        if (canSortGroups && groupArray.size() > 0) {
            Collections.sort(groupArray, new Group.GroupComparator());
        }

        List<String> groupFilters = new ArrayList<>();
        List<String> groupTopicFilters = new ArrayList<>();
        for (Group group : groupArray) {
            groupFilters.add("groupID = " + String.valueOf(group.getPrimaryValue()));
            groupTopicFilters.add("groupID = " + String.valueOf(group.getPrimaryValue()) + " AND hidden = 0");
        }
        // countEach returns one count per filter in the same order, so the counts match groupArray
        // by index: all topics per group, then topics that are not hidden.
        List<Integer> groupCounts = (new Topic()).countEach(groupFilters);
        List<Integer> groupTopicCounts = (new Topic()).countEach(groupTopicFilters);

        int position = 0;
        for (Group group : groupArray) {
            // indexOf finds the group's position again to read the counts built from the same
            // list.
            Integer myCount = groupCounts.get(groupArray.indexOf(group));
            Integer myTopicCount = groupTopicCounts.get(groupArray.indexOf(group));

            // A group with no topics is deleted; one whose topics are all hidden is hidden;
            // otherwise, when sorting is allowed, it gets its position in the comparator order.
            // For example, with three groups the third gets sortOrder 2 and is queued only if its
            // stored value differs.
            if (myCount <= 0) {
                deleteList.add(group);
            } else if (myTopicCount <= 0) {
                group.hidden = true;
                hiddenList.add(group);
            } else {
                if (canSortGroups) {
                    if (group.sortOrder != position) {
                        group.sortOrder = position;
                        hiddenList.add(group);
                    }
                }
            }
            position++;
        }


        //Clear empty Sections
        List<Section> sectionArray = (new Section()).findAll();

        List<String> sectionFilters = new ArrayList<>();
        for (Section nextSection : sectionArray) {
            sectionFilters.add("sectionID = " + String.valueOf(nextSection.getPrimaryValue()));
        }
        // The same filter strings serve both counts, so the group count and topic count for a
        // section share one index.
        List<Integer> sectionGroupCounts = (new Group()).countEach(sectionFilters);
        List<Integer> sectionTopicCounts = (new Topic()).countEach(sectionFilters);

        for (Section section : sectionArray) {
            int mySection = sectionArray.indexOf(section);
            Integer myGroupCount = sectionGroupCounts.get(mySection);
            Integer myTopicCount = sectionTopicCounts.get(mySection);

            // A section is deleted only when it holds neither groups nor topics directly; groups
            // deleted in this pass are still counted here because the deletes happen at the end.
            if ((myGroupCount <= 0) && (myTopicCount <= 0)) {
                deleteList.add(section);
            }
        }

        (new Group()).updateAll(hiddenList);
        (new Group()).deleteAll(deleteList);
    }

    /**
     * Only builds with three sections keep placeholder sections for trending and nearby. Each
     * placeholder is created, updated or deleted to match whether its setting exists, and is found
     * by the localPlaceholder string.
     */
    public void syncGlobalSections() {
        if (!AppDelegate.getAppContext().getResources().getBoolean(R.bool.has3Sections)) {
            return;
        }

        //add/update/delete trending
        Section trendingSection;
        String trendingPlaceholder = AppDelegate.getAppContext().getString(R.string.global_trending_section);
        // The placeholder text is placed inside the where string in double quotes, so it must not
        // contain a double quote.
        trendingSection = (Section) (new Section()).findFirstWhere("localPlaceholder = \"" + trendingPlaceholder + "\"");

        Setting trendingSetting = Setting.buildWhere(Setting.getTrendingKey());
        // A missing setting removes the placeholder, so the section disappears when the server
        // stops sending that setting.
        if (trendingSetting == null) {
            if (trendingSection != null) {
                trendingSection.delete();
            }
        } else {
            boolean update = true;
            if (trendingSection == null) {
                trendingSection = new Section();
                update = false;
            }

            if (trendingSetting.name != null) {
                // The section name is the setting name in upper case, or null when the setting has
                // no name.
                trendingSection.sectionName = trendingSetting.name.toUpperCase();
            } else {
                trendingSection.sectionName = null;
            }

            trendingSection.logo = trendingSetting.logo;
            trendingSection.hidden = false;
            trendingSection.localPlaceholder = trendingPlaceholder;
            // Negative sort orders keep the placeholders before server sections, which the group
            // pass numbers from 0; nearby gets -2 and trending -1, so nearby comes first.
            trendingSection.sortOrder = -1;

            if (update) {
                trendingSection.update();
            } else {
                trendingSection.save();
            }
        }

        //add/update/delete nearby
        Section nearbySection;
        String nearbyPlaceholder = AppDelegate.getAppContext().getString(R.string.global_nearby_section);
        nearbySection = (Section) (new Section()).findFirstWhere("localPlaceholder = \"" + nearbyPlaceholder + "\"");

        Setting nearbySetting = Setting.buildWhere(Setting.getNearbyKey());
        if (nearbySetting == null) {
            if (nearbySection != null) {
                nearbySection.delete();
            }
        } else {
            boolean update = true;
            if (nearbySection == null) {
                nearbySection = new Section();
                update = false;
            }

            if (nearbySetting.name != null) {
                nearbySection.sectionName = nearbySetting.name.toUpperCase();
            } else {
                nearbySection.sectionName = null;
            }

            nearbySection.logo = nearbySetting.logo;
            nearbySection.hidden = false;
            nearbySection.localPlaceholder = nearbyPlaceholder;
            // -2 places nearby ahead of the trending placeholder at -1.
            nearbySection.sortOrder = -2;

            if (update) {
                nearbySection.update();
            } else {
                nearbySection.save();
            }
        }
    }

    /* Topic And News Migration */

    public void loadTopicMapping(final JsonCallback callback) {
        // Fetches the topic mapping used by the migration step and hands the raw JSON to the
        // callback without storing it.
        final Date startLoad = new Date();
        String path = AppDelegate.getAppContext().getString(R.string.topic_mapping_url);

        Map<String, String> params = new HashMap<>();
        // The API key and the mapping view name come from string resources, so this request does
        // not depend on stored settings.
        params.put("api_key", AppDelegate.getAppContext().getString(R.string.api_key));
        params.put("view", "topic_mapping");

        ApiClient.fetchJson(path, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                final Date endLoad = new Date();

                // Timing is logged after the callback returns, so the system-time figure includes
                // the callback's own work.
                if (callback != null) {
                    callback.onJson(json);
                }

                logTiming("Load Migration V5", startLoad, endLoad);
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                logLoadError("Load Migration V5", request, errorCode, callback);
            }
        });
    }

    /* News */

    public String buildArticlesUrl(int limit, List<Topic> topics) {
        // Produces the full video-feed URL with the topic tag parameters; it returns whatever
        // ApiClient.appendQuery gives when no video setting is stored.
        return buildUrl(buildTopicQueryParams(limit, topics));
    }

    public String buildQueryArticlesUrl(int limit, String query) {
        return buildUrl(buildQueryParams(limit, query));
    }

    /**
     * topics must not be null because its size goes into the analytics action label.
     */
    public void loadVideoArticles(int limit, List<Topic> topics, ListCallback callback) {
        Date startLoad = new Date();
        Map<String, Object> analyticsMap = new HashMap<>();
        analyticsMap.put("StartLoad", startLoad);
        // The label includes the topic count, for example "Load Video Articles 3 Topics", and is
        // used both for timing and for error logs.
        analyticsMap.put("Action", "Load Video Articles " + String.valueOf(topics.size()) + " Topics");

        loadArticles(buildTopicQueryParams(limit, topics), analyticsMap, callback);
    }

    public void loadArticlesQuery(int limit, String query, ListCallback callback) {
        Date startLoad = new Date();
        Map<String, Object> analyticsMap = new HashMap<>();
        analyticsMap.put("StartLoad", startLoad);
        analyticsMap.put("Action", "Load Articles Query");

        loadArticles(buildQueryParams(limit, query), analyticsMap, callback);
    }

    /**
     * With one topic its tag is sent as "s" as it is, even when the tag is "none". With several
     * topics the "none" tags are dropped and the rest are joined with commas, for example tags a,
     * none, b give s=a,b. If every tag is "none", "s" is left out.
     */
    private Map<String, String> buildTopicQueryParams(int limit, List<Topic> topics) {
        Map<String, String> params = new HashMap<>();

        if (topics != null) {
            if (topics.size() > 0) {
                if (topics.size() == 1) {
                    params.put("s", topics.get(0).tag);
                } else {
                    List<String> tagList = new ArrayList<>();
                    for (Topic nextTopic : topics) {
                        if (!nextTopic.tag.equalsIgnoreCase("none")) {
                            tagList.add(nextTopic.tag);
                        }
                    }
                    if (tagList.size() > 0) {
                        params.put("s", TextUtils.join(",", tagList));
                    }
                }
            }
        }

        // limit is always sent, including when topics is null or empty.
        params.put("limit", String.valueOf(limit));

        return params;
    }

    private Map<String, String> buildQueryParams(int limit, String query) {
        Map<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(limit));

        // query must not be null because isEmpty is called on it; an empty query sends only the
        // limit.
        if (!query.isEmpty()) {
            params.put("s", query);
        }

        return params;
    }

    private String getArticlesUrl() {
        // The feed URL comes from the video setting; an empty URL counts as missing.
        Setting videoSetting = Setting.buildWhere(Setting.getVideoKey());
        if ((videoSetting != null) && !(videoSetting.url == null || videoSetting.url.isEmpty())) {
            return videoSetting.url;
        }

        return null;
    }

    private String buildUrl(Map<String, String> params) {
        String baseUrl = getArticlesUrl();
        // Values from params are added as query parameters to the video setting URL by ApiClient.
        return ApiClient.appendQuery(baseUrl, params);
    }

    /**
     * A missing feed URL is reported as an empty article list, not as a failure; a URL that cannot
     * be stripped is reported as failure.
     */
    private void loadArticles(Map<String, String> queryParams, Map<String, Object> analyticsMap, ListCallback callback) {
        String articlesUrl = getArticlesUrl();
        if (articlesUrl == null) {
            if (callback != null) {
                callback.onResult(new ArrayList<Post>());
            }
            return;
        }

        String baseUrl = ApiClient.stripQuery(articlesUrl);
        if (baseUrl == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        Map<String, String> params = ApiClient.parseQuery(articlesUrl);
        // putAll runs after parsing, so limit and s from queryParams replace the same keys already
        // in the stored URL.
        params.putAll(queryParams);

        fetchArticles(baseUrl, params, analyticsMap, callback);
    }

    private void fetchArticles(final String url, final Map<String, String> params, final Map<String, Object> analyticsMap, final ListCallback callback) {
        // Cancelling happens on a background thread and the new request starts in done(), so the
        // new call is created only after the previous one has been cancelled.
        if (activeArticlesCall != null) {
            BackgroundRunner.run(new BackgroundRunner.Task() {

                @Override
                public void work() {
                    // Checked again because the previous call may have completed, and cleared the
                    // field, between scheduling and running this task.
                    if (activeArticlesCall != null) {
                        activeArticlesCall.cancel();
                    }
                }

                @Override
                public void done() {
                    requestArticles(url, params, analyticsMap, callback);
                }
            });
        } else {
            requestArticles(url, params, analyticsMap, callback);
        }
    }

    private void requestArticles(final String url, final Map<String, String> params, final Map<String, Object> analyticsMap, final ListCallback callback) {
        // The returned call is kept so the next fetchArticles can cancel it; both outcome handlers
        // reset it to null.
        activeArticlesCall = ApiClient.fetchJson(url, params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(JsonElement json) {
                activeArticlesCall = null;

                final Date endLoad = new Date();
                List<Post> articles;

                // A null or non-array body yields an empty list, so onResult(List) is still
                // called.
                if (json != null && json.isJsonArray()) {
                    articles = Post.fromJsonArray(json.getAsJsonArray(), mobileByline);
                    // The parsed posts are sorted with Post.DateComparator before being handed to
                    // the callback.
                    Collections.sort(articles, new Post.DateComparator());
                } else {
                    articles = new ArrayList<>();
                }

                // analyticsMap must contain "StartLoad" and "Action", as filled by the public
                // loaders; a missing StartLoad would make logTiming fail.
                Date startLoad = (Date) analyticsMap.get("StartLoad");
                String message = (String) analyticsMap.get("Action");

                logTiming(message, startLoad, endLoad);

                if (callback != null) {
                    callback.onResult(articles);
                }
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                activeArticlesCall = null;

                // Status 520 is treated as "no articles" and goes to onNoData without logging;
                // every other failure goes through logLoadError.
                final int NO_DATA_CODE = 520;

                if (errorCode == NO_DATA_CODE) {
                    if (callback != null) {
                        callback.onNoData();
                    }
                } else {
                    String message = (String) analyticsMap.get("Action");
                    logLoadError(message, request, errorCode, callback);
                }
            }
        });
    }

    /* Posts */

    public String buildSettingUrl(int limit, Setting setting) {
        // Returns the setting URL with a limit added, for example ".../feed?a=1" with limit 20
        // gives ".../feed?a=1&limit=20"; a null setting or empty URL gives null.
        if ((setting != null) && !(setting.url == null || setting.url.isEmpty())) {
            String url = setting.url;

            if (!url.contains("?")) {
                url = url + "?" + "limit" + "=" + String.valueOf(limit);
            } else {
                url = url + "&" + "limit" + "=" + String.valueOf(limit);
            }

            return url;
        }

        return null;
    }

    public String buildTopicsArticleUrl(int limit, List<Topic> topics) {
        // Null when there are no topics, so callers can tell "nothing to show" apart from a real
        // URL.
        if (topics != null && topics.size() > 0) {
            return buildPostUrl(buildPostTagParams(limit, topics));
        }

        return null;
    }

    public String buildQueryUrl(int limit, String query) {
        return buildPostUrl(buildPostTagQueryParams(limit, query));
    }

    /**
     * setting must not be null because its url is read before any checks; a null URL or one that
     * cannot be stripped reports failure.
     */
    public void loadSettingArticles(int limit, Setting setting, ListCallback callback) {
        Date startLoad = new Date();

        String articlesUrl = setting.url;
        String baseUrl = ApiClient.stripQuery(articlesUrl);
        Map<String, String> params = ApiClient.parseQuery(articlesUrl);

        if (articlesUrl != null && baseUrl != null) {
            // limit replaces any limit already in the setting URL.
            params.put("limit", String.valueOf(limit));

            Map<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("StartLoad", startLoad);
            analyticsMap.put("Action", "Load Articles Setting");

            fetchPosts(baseUrl, params, analyticsMap, callback);
        } else {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
    }

    /**
     * Posts use the base API URL with post_tags, not a setting URL; an empty or null topic list
     * returns an empty list without a request.
     */
    public void loadTopicArticles(int limit, List<Topic> topics, ListCallback callback) {
        if (topics != null && topics.size() > 0) {
            Date startLoad = new Date();
            Map<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("StartLoad", startLoad);
            analyticsMap.put("Action", "Load Articles " + String.valueOf(topics.size()) + " Topics");

            // The base URL is rebuilt here with ApiClient.buildUrl("") rather than through
            // getArticlesBaseUrl, which returns the same call.
            fetchPosts(ApiClient.buildUrl(""), buildPostTagParams(limit, topics), analyticsMap, callback);
        } else {
            if (callback != null) {
                callback.onResult(new ArrayList<Post>());
            }
        }
    }

    public void loadArticlesByQuery(int limit, String query, ListCallback callback) {
        Date startLoad = new Date();
        Map<String, Object> analyticsMap = new HashMap<>();
        analyticsMap.put("StartLoad", startLoad);
        analyticsMap.put("Action", "Load Articles Query");

        fetchPosts(ApiClient.buildUrl(""), buildPostTagQueryParams(limit, query), analyticsMap, callback);
    }

    /**
     * Same tag rules as buildTopicQueryParams, but under post_tags; topics must not be null or
     * empty, since get(0) or size() would fail otherwise.
     */
    private Map<String, String> buildPostTagParams(int limit, List<Topic> topics) {
        Map<String, String> params = new HashMap<>();

        if (topics.size() == 1) {
            params.put("post_tags", topics.get(0).tag);
        } else {
            List<String> tagList = new ArrayList<>();
            for (Topic nextTopic : topics) {
                if (!nextTopic.tag.equalsIgnoreCase("none")) {
                    tagList.add(nextTopic.tag);
                }
            }
            if (tagList.size() > 0) {
                params.put("post_tags", TextUtils.join(",", tagList));
            }
        }

        params.put("limit", String.valueOf(limit));

        return params;
    }

    private Map<String, String> buildPostTagQueryParams(int limit, String query) {
        Map<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(limit));
        // The query is sent as post_tags even when empty, unlike buildQueryParams, which leaves
        // the parameter out.
        params.put("post_tags", query);

        return params;
    }

    /**
     * The base path for post URLs, built by ApiClient from an empty path.
     */
    private String getArticlesBaseUrl() {
        return ApiClient.buildUrl("");
    }

    private String buildPostUrl(Map<String, String> params) {
        return ApiClient.appendQuery(getArticlesBaseUrl(), params);
    }

    /**
     * Same cancel-then-request order as fetchArticles, but for the post feed, which has its own
     * activePostsCall.
     */
    private void fetchPosts(final String url, final Map<String, String> params, final Map<String, Object> analyticsMap, final ListCallback callback) {
        if (activePostsCall != null) {
            BackgroundRunner.run(new BackgroundRunner.Task() {

                @Override
                public void work() {
                    if (activePostsCall != null) {
                        activePostsCall.cancel();
                    }
                }

                @Override
                public void done() {
                    requestPosts(url, params, analyticsMap, callback);
                }
            });
        } else {
            requestPosts(url, params, analyticsMap, callback);
        }
    }

    /**
     * Matches requestArticles in parsing, sorting, 520 handling and field reset, but keeps its
     * call in activePostsCall.
     */
    private void requestPosts(final String url, final Map<String, String> params, final Map<String, Object> analyticsMap, final ListCallback callback) {
        activePostsCall = ApiClient.fetchJson(url, params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(JsonElement json) {
                activePostsCall = null;

                final Date endLoad = new Date();
                List<Post> articles;

                if (json != null && json.isJsonArray()) {
                    articles = Post.fromJsonArray(json.getAsJsonArray(), mobileByline);
                    Collections.sort(articles, new Post.DateComparator());
                } else {
                    articles = new ArrayList<>();
                }

                Date startLoad = (Date) analyticsMap.get("StartLoad");
                String message = (String) analyticsMap.get("Action");

                logTiming(message, startLoad, endLoad);

                if (callback != null) {
                    callback.onResult(articles);
                }
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                activePostsCall = null;

                // 520 means no posts and goes to onNoData; other codes are logged and reported
                // through onResult(boolean).
                final int NO_DATA_CODE = 520;

                if (errorCode == NO_DATA_CODE) {
                    if (callback != null) {
                        callback.onNoData();
                    }
                } else {
                    String message = (String) analyticsMap.get("Action");
                    logLoadError(message, request, errorCode, callback);
                }
            }
        });
    }

    /* Shortcuts */

    public void loadArticlesFromSource(boolean videoOnly, int articleCount, ListCallback callback) {
        // Sources are tried in order: visible subscribed topics, then visible trending topics
        // inside their showing window, then the first usable main-nav setting. The first source
        // that yields anything starts the load and returns.
        List<Topic> subscriptions = (new Topic()).findList(Arrays.asList(
                (new OrderClause("topic", true))
        ), "hidden = 0 AND subscription = 1");
        if (subscriptions != null && subscriptions.size() > 0) {
            if(videoOnly) {
                loadVideoArticles(articleCount, subscriptions, callback);
            } else {
                loadTopicArticles(articleCount, subscriptions, callback);
            }
            return;
        }

        // A trending topic counts only if startShowing <= now <= endShowing, with now read in
        // milliseconds.
        List<Topic> trending = (new Topic()).findList(Arrays.asList(
                (new OrderClause("topic", true))
        ), "hidden = 0 AND trending = 1 AND startShowing <= " + (new Clock()).now().getTime() +
                " AND endShowing >= " + Clock.getInstance().now().getTime());
        if (trending != null && trending.size() > 0) {
            if(videoOnly) {
                loadVideoArticles(articleCount, trending, callback);
            } else {
                loadTopicArticles(articleCount, trending, callback);
            }
            return;
        }

        // Main-nav settings are read in sortOrder, with the group name matched case-insensitively.
        List<Setting> navSettings = (new Setting()).findList(Arrays.asList(
                (new OrderClause("sortOrder", true))
        ), "lower(settingsGroup) == \"mainnav\"");
        if (navSettings != null && navSettings.size() > 0) {
            for (Setting setting : navSettings) {
                // Favorites, trending, nearby and browse entries are skipped because they do not
                // map to a feed URL here.
                if (setting.isType(Setting.getFavoritesKey())
                        || setting.isType(Setting.getTrendingKey())
                        || setting.isType(Setting.getNearbyKey())
                        || setting.isType(Setting.getBrowseKey())) {
                    continue;
                }

                // The video entry is used only for video-only requests, and then through the video
                // feed with an empty query, which sends just the limit.
                if (setting.isType(Setting.getVideoKey())) {
                    if(videoOnly) {
                        loadArticlesQuery(articleCount, "", callback);
                        return;
                    }
                    continue;
                }

                // In video-only mode any other setting is skipped, so only a video entry can
                // satisfy the request.
                if(videoOnly) {
                    continue;
                }

                loadSettingArticles(articleCount, setting, callback);
                return;
            }
        }

        // Reached when no subscription, trending topic or usable nav setting exists; reported as
        // failure.
        if (callback != null) {
            callback.onResult(false);
        }
    }

    /* Newsletter */

    public void subscribeNewsletter(String email, final DoneCallback callback) {
        // Signs the given email up for a newsletter with the tags of the visible subscribed
        // topics, using the same tag rules as the feed loaders, then calls onDone on success.
        final Date startLoad = new Date();

        //build subscription list
        Map<String, String> params = new HashMap<>();

        List<Topic> subscriptions = (new Topic()).findList(Arrays.asList(
                (new OrderClause("topic", true))
        ), "hidden = 0 AND subscription == 1");

        // With one subscription its tag is sent as it is, even "none"; with none or only "none"
        // tags, TAG is left out.
        if (subscriptions.size() == 1) {
            params.put("TAG", subscriptions.get(0).tag);
        } else {
            List<String> tagList = new ArrayList<>();
            for (Topic nextTopic : subscriptions) {
                if (!nextTopic.tag.equalsIgnoreCase("none")) {
                    tagList.add(nextTopic.tag);
                }
            }
            if (tagList.size() > 0) {
                params.put("TAG", TextUtils.join(",", tagList));
            }
        }

        // The package name is sent as "source" so the server can tell which app sent the signup.
        params.put("api", "fs");
        params.put("action", "signup");
        params.put("email", email);
        String packageName = AppDelegate.getAppContext().getPackageName();
        params.put("source", packageName);

        String path = AppDelegate.getAppContext().getString(R.string.newsletter_url);

        // The raw variant is used for the request; onSuccess only records timing and does not read
        // the JSON.
        ApiClient.enqueueRaw(ApiClient.getService().fetchRaw(path, params), new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(JsonElement json) {
                final Date endLoad = new Date();
                logTiming("Newsletter Signup", startLoad, endLoad);

                if (callback != null) {
                    callback.onDone();
                }
            }

            @Override
            public void onFailure(ResponseBody request, int errorCode) {
                logLoadError("Newsletter Signup", request, errorCode, callback);
            }
        });
    }

    /* Analytics */

    private void logTiming(String category, Date startLoad, Date endLoad) {
        // Reports three spans per load. For example, start 1000, end 1250 and now 1300 give API
        // 250 ms (request to response), System 50 ms (response to now) and Total 300 ms (request
        // to now).
        AnalyticsTracker.trackEvent("WebService", category,
                "API Time Millieconds", endLoad.getTime() - startLoad.getTime());
        AnalyticsTracker.trackEvent("WebService", category,
                "System Time Milliseconds", (new Date()).getTime() - endLoad.getTime());
        AnalyticsTracker.trackEvent("WebService", category,
                "Total Time Milliseconds", (new Date()).getTime() - startLoad.getTime());
    }
}
