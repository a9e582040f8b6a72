/*
 * Exercises WebServiceHelper's settings and topic loads, and ApiClient's failure and default-URL
 * paths, against the JSON the ApiStandIn rule provides. Loads are asynchronous: each reports
 * through a DoneCallback, captured by Outcome, and each test polls with ApiStandIn.await before
 * reading the database through the model classes' find and count queries. Between loads, api.edit
 * hands a lambda the text of one JSON file and takes its return as the new text, which lets a test
 * drop rows and check that stored rows are deleted, unflagged or hidden to match. One test clears
 * ApiClient's static fields by reflection to repeat a first request.
 */
package com.pelnenia.pelnenia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.quavonix.database.modelobjects.OrderClause;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** Records how a load ended: done, or failed with or without a time-out. */
    static class Outcome implements WebServiceHelper.DoneCallback {
        /**
         * Null until a callback runs, which is what the await loops test for; true after onDone
         * and false after onResult, so onResult is the failure path.
         */
        Boolean done;
        /**
         * Only meaningful once done is false.
         */
        boolean timeout;

        @Override
        public void onDone() {
            done = true;
        }

        @Override
        public void onResult(boolean timeout) {
            done = false;
            this.timeout = timeout;
        }
    }

    /**
     * Blocks until one of the callbacks has run, so the returned Outcome is already settled.
     */
    private static Outcome loadSettings(boolean withTopics) {
        Outcome outcome = new Outcome();
        WebServiceHelper.getInstance().loadSettings(withTopics, false, outcome);
        ApiStandIn.await(() -> outcome.done != null);
        return outcome;
    }

    /**
     * findList returns untyped rows, so each is cast to Setting to read its name.
     */
    private static List<String> names(List<?> settings) {
        List<String> names = new ArrayList<>();
        for (Object setting : settings) {
            names.add(((Setting) setting).name);
        }
        return names;
    }

    /**
     * Each row view is built from the adapter with no view to reuse and its title text read, so
     * the list reflects what the menu would draw, not the adapter's raw items.
     */
    private static List<String> menuRows(LeftMenuActivity activity) {
        ListView menu = activity.findViewById(R.id.left_menu_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            rows.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.cell_left_menu_title)).getText().toString());
        }
        return rows;
    }

    @Test
    public void settingsLoadIntoTheTableAndTheLeftMenu() throws Exception {
        // A one-element array gives the anonymous receiver a counter it can change, since a
        // captured local must be effectively final.
        int[] updates = {0};
        // The receiver is registered before the activity is built so that broadcasts from the
        // activity's first settings load are counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("SettingsUpdatedNotification"));

        // setup() runs the activity through create, start and resume; the activity starts the
        // settings load itself, and the test waits on the helper's settingsLoaded flag.
        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class).setup().get();
        ApiStandIn.await(() -> WebServiceHelper.getInstance().settingsLoaded);

        assertTrue(updates[0] > 0);
        // Every group is read ordered by sortOrder, so the lists check order as well as content.
        List<OrderClause> bySort = Arrays.asList(new OrderClause("sortOrder", true));
        assertEquals(Arrays.asList("Favorites", "Trending", "Top News", "Nearby", "Browse", "Video"),
                names(new Setting().findList(bySort, "settingsGroup = 'mainnav'")));
        assertEquals(Arrays.asList("All News", "Football", "Basketball"),
                names(new Setting().findList(bySort, "settingsGroup = 'secondarynav_topnews'")));
        assertEquals(Arrays.asList("Notifications", "Theme", "Support", "Restore Favorites"),
                names(new Setting().findList(bySort, "settingsGroup = 'settings'")));
        // Restore Favorites keeps the url value 55 from the settings data.
        assertEquals("55", ((Setting) new Setting().findFirstWhere("name = 'Restore Favorites'")).url);
        // The left menu shows the mainnav settings in sortOrder followed by a Settings row.
        assertEquals(Arrays.asList("Favorites", "Trending", "Top News", "Nearby", "Browse", "Video", "Settings"), menuRows(activity));

        // Rows no longer sent are deleted, and the menu follows.
        api.edit("settings.json", json -> {
            // The file is an array whose first object holds an app object, inside which each group
            // is an object whose rows are removed by keys such as support and video. The rebuilt
            // text keeps only that app object in a one-element array.
            JsonObject groups = JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("app");
            groups.getAsJsonObject("settings").remove("support");
            groups.getAsJsonObject("mainnav").remove("video");
            return "[{\"app\":" + groups + "}]";
        });
        // A load without topics is enough to replace the settings.
        assertTrue(loadSettings(false).done);
        assertNull(new Setting().findFirstWhere("name = 'Support'"));
        // The same activity's menu drops the Video row without being rebuilt.
        assertEquals(Arrays.asList("Favorites", "Trending", "Top News", "Nearby", "Browse", "Settings"), menuRows(activity));
    }

    @Test
    public void topicsLoadIntoSectionsGroupsAndTopics() throws Exception {
        // Three rows are saved before the load: an expired topic last updated 8 days ago (8 × 24 ×
        // 60 × 60 × 1000 = 691,200,000 ms), a group updated now, and a stale topic in that group 6
        // minutes old (360,000 ms). After the load the expired topic is gone and the stale one is
        // kept but hidden.
        long now = new Date().getTime();
        Topic expired = new Topic();
        expired.topic = "Expired";
        expired.topicID = "999";
        expired.coreDataUpdated = new Date(now - 8L * 24 * 60 * 60 * 1000);
        expired.save();
        Group division = new Group();
        division.groupName = "Old Division";
        division.coreDataUpdated = new Date(now);
        division.save();
        Topic stale = new Topic();
        stale.topic = "Stale";
        stale.topicID = "998";
        stale.groupID = division.id;
        stale.coreDataUpdated = new Date(now - 6 * 60 * 1000);
        stale.save();

        assertTrue(loadSettings(true).done);

        Section nfl = (Section) new Section().findFirstWhere("sectionName = 'NFL'");
        Group afcEast = (Group) new Group().findFirstWhere("groupName = 'AFC East'");
        Topic bills = (Topic) new Topic().findFirstWhere("topicID = '101'");
        // Links run section to group to topic: the group's sectionID is the NFL section's primary
        // value and the topic's groupID is the AFC East group's.
        assertEquals((long) nfl.getPrimaryValue(), afcEast.sectionID);
        assertEquals((long) afcEast.getPrimaryValue(), bills.groupID);
        assertEquals("Buffalo Bills", bills.topic);
        // The stored name is compared exactly, ampersand included.
        assertEquals("Green Bay & Packers", ((Topic) new Topic().findFirstWhere("topicID = '104'")).topic);
        // The section's primary value is spliced into the where text, so the count covers the
        // groups of NCAA FOOTBALL plus any group named Atlantic, three in all.
        assertEquals(3, (int) new Group().countWhere("sectionID = " + new Section().findFirstWhere("sectionName = 'NCAA FOOTBALL'").getPrimaryValue() + " OR groupName = 'Atlantic'"));

        // Trending and Nearby exist as sections marked by localPlaceholder, each with an uppercase
        // sectionName.
        Section trending = (Section) new Section().findFirstWhere("localPlaceholder = 'Trending'");
        Section nearby = (Section) new Section().findFirstWhere("localPlaceholder = 'Nearby'");
        assertEquals("TRENDING", trending.sectionName);
        assertEquals("NEARBY", nearby.sectionName);

        // topicIds sorts by topicID, so whole lists compare in a fixed order.
        assertEquals(Arrays.asList("103", "202"), topicIds("trending = 1"));
        // The stale topic 998 is the only hidden one, while the expired 999 is deleted outright.
        assertEquals(Arrays.asList("998"), topicIds("hidden = 1"));
        assertEquals(0, (int) new Topic().countWhere("topicID = '999'"));

        // A topic that stops trending is unflagged.
        api.edit("trending.json", json -> {
            // Only entry 2 of the TRENDING TOPICS object is removed; the rest of the file is
            // written back as it was.
            JsonObject topics = JsonParser.parseString(json).getAsJsonObject();
            topics.getAsJsonObject("TRENDING TOPICS").remove("2");
            return topics.toString();
        });
        Outcome outcome = new Outcome();
        WebServiceHelper.getInstance().loadTrendingTopics(true, outcome);
        // The trending load is awaited on its own Outcome, after which only 103 keeps its trending
        // flag.
        ApiStandIn.await(() -> outcome.done != null);
        assertEquals(Arrays.asList("103"), topicIds("trending = 1"));

        // A list that cannot be saved still ends its load, and drops none of the stored topics.
        api.edit("trending.json", json -> json.replace("2020-01-01", "soon"));
        Outcome unsaved = new Outcome();
        WebServiceHelper.getInstance().loadTrendingTopics(true, unsaved);
        ApiStandIn.await(() -> unsaved.done != null);
        assertEquals(Arrays.asList("103"), topicIds("trending = 1"));

        // Once its topics are hidden, a group is hidden by the next load.
        assertTrue(loadSettings(true).done);
        assertTrue(((Group) new Group().findFirstWhere("groupName = 'Old Division'")).hidden);
    }

    /**
     * Returns the topicID of each topic matching the where text, ordered by topicID, so tests
     * compare whole lists.
     */
    private static List<String> topicIds(String where) {
        List<String> ids = new ArrayList<>();
        for (Object topic : new Topic().findList(Arrays.asList(new OrderClause("topicID", true)), where)) {
            ids.add(((Topic) topic).topicID);
        }
        return ids;
    }

    @Test
    public void aFailedLoadReachesTheCallbackAsAFailure() throws Exception {
        // With the server stopped the load ends in onResult without a time-out, and no Setting row
        // is stored.
        api.server.stop();
        Outcome down = loadSettings(true);
        assertFalse(down.done);
        assertFalse(down.timeout);
        assertEquals(0, (int) new Setting().countWhere(null));

        // A server that never answers times out, and the client reports it as a time-out.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The service gets its own client with a 300 ms read time-out so the wait stays short;
            // what is checked is how enqueueJson reports the time-out.
            ApiService service = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/")
                    .client(new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(ApiService.class);
            // Starts at 0 so the await ends only when onFailure reports a code; onSuccess leaves
            // it at 0.
            int[] code = {0};
            ApiClient.enqueueJson(service.fetchJson("http://127.0.0.1:" + silent.getLocalPort() + "/settings", new HashMap<>()), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JsonElement response) {
                }

                @Override
                public void onFailure(ResponseBody errorBody, int errorCode) {
                    code[0] = errorCode;
                }
            });
            ApiStandIn.await(() -> code[0] != 0);
            assertEquals(-1234, code[0]);
        }
    }

    @Test
    public void aRequestWithoutAUrlGoesToTheApiEvenAsTheAppsFirst() throws Exception {
        // No client built yet, as at the app's first request.
        for (String name : new String[]{"instance", "baseUrl"}) {
            Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Map<String, String> params = new HashMap<>();
        params.put("post_tags", "bears");
        JsonElement[] posts = {null};
        // 1 is a sentinel: the wait ends on posts or on any failure code other than 1, and the
        // assertion then checks that no failure changed it.
        int[] code = {1};
        // A null URL with only the post_tags parameter must still reach the API and return a
        // non-empty array of posts.
        ApiClient.fetchJson(null, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JsonElement response) {
                posts[0] = response;
            }

            @Override
            public void onFailure(ResponseBody errorBody, int errorCode) {
                code[0] = errorCode;
            }
        });
        ApiStandIn.await(() -> posts[0] != null || code[0] != 1);
        assertEquals(1, code[0]);
        assertTrue(posts[0].getAsJsonArray().size() > 0);
    }
}
