/*
 * Robolectric tests of the push client, run with the ApiStandIn rule. The first test starts the
 * left-menu activity, checks that a push user id exists, and checks that the client's tags follow
 * topic subscriptions, even after they are changed outside the app and the app returns from the
 * background. The second test feeds notifications to the registered opened-handler and checks that
 * each one starts a VIEW intent for its link or opens the article named by its payload keys. The
 * third sends pushes through PushNotificationExtender and checks each notification's sound and
 * vibrate defaults against Preferences. tags() and push() are the shared readers of client and
 * notification state.
 */
package com.pelnenia.pelnenia.push;

import static com.pelnenia.pelnenia.Screens.shown;
import static com.pelnenia.pelnenia.Screens.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.util.Preferences;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** The tags the push client holds, sorted. */
    static List<String> tags() {
        // A one-element array lets the callback lambda store its result, since a lambda can only
        // capture effectively final locals; null means the callback has not answered yet.
        JSONObject[] found = {null};
        OneSignal.getTags(tags -> found[0] = tags);
        // getTags answers through a callback, so the test polls until a value has arrived instead
        // of reading it at once.
        ApiStandIn.await(() -> found[0] != null);
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = found[0].keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        // JSONObject gives its keys in no set order, so sorting makes the equality with List.of
        // stable, e.g. keys topic_103 and topic_101 become [topic_101, topic_103].
        Collections.sort(names);
        return names;
    }

    @Test
    public void thePushClientStartsAndItsTagsFollowTheTopics() {
        ActivityController<LeftMenuActivity> app = Robolectric.buildActivity(LeftMenuActivity.class).setup();
        // The topics must be loaded before topic("101") and topic("103") can be toggled below.
        ApiStandIn.await(() -> com.pelnenia.pelnenia.api.WebServiceHelper.getInstance().topicsLoaded);
        assertNotNull(PushManager.getUserId());

        // Each subscription adds a tag named "topic_" plus the topic id, as the assertion shows.
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        assertEquals(List.of("topic_101", "topic_103"), tags());
        // A second toggle unsubscribes 101, and its tag goes away.
        topic("101").toggleSubscription();
        assertEquals(List.of("topic_103"), tags());

        // Tags changed elsewhere are brought back to the topics' state on a return from the background.
        OneSignal.sendTags("{\"topic_999\": 1}");
        // Adding topic_999 and deleting topic_103 directly on the client makes the tags disagree
        // with the subscriptions.
        OneSignal.deleteTags(List.of("topic_103"));
        // The full lifecycle round trip stands for a return from the background; the tag sync is
        // asynchronous, so the test awaits topic_999 gone and topic_103 back.
        app.pause().saveInstanceState(new Bundle()).stop().start().resume();
        ApiStandIn.await(() -> tags().equals(List.of("topic_103")));
    }

    @Test
    public void anOpenedNotificationOpensItsLinkOrArticle() throws Exception {
        Screens.launch();
        // The handler is the one the app registered with OneSignal during launch.
        OneSignal.OSNotificationOpenedHandler handler = OneSignal.getNotificationOpenedHandler();
        // A notification with a launch URL opens that URL in a VIEW intent, whatever its data
        // holds.
        handler.notificationOpened(new OSNotificationOpenedResult(new OSNotification("Title", "Body", "https://example.com/live", new JSONObject())));
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/live", link.getDataString());

        // Without a URL, post_key in the data names the post, and "alert" becomes its title.
        handler.notificationOpened(new OSNotificationOpenedResult(new OSNotification("Title", "Body", null,
                new JSONObject("{\"post_key\": \"pk5003\", \"alert\": \"Bears news\"}"))));
        Post byKey = opened(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("pk5003", byKey.postKey);
        assertEquals("Bears news", byKey.title);

        // blog_id and post_id arrive as strings and come out as the ints 12 and 5010; "title"
        // supplies the title.
        handler.notificationOpened(new OSNotificationOpenedResult(new OSNotification("Title", "Body", null,
                new JSONObject("{\"blog_id\": \"12\", \"post_id\": \"5010\", \"title\": \"Bears defense\"}"))));
        Post byIds = opened(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(12, byIds.blogId);
        assertEquals(5010, byIds.postId);
        assertEquals("Bears defense", byIds.title);

        // With only blog_id, neither payload case applies; an activity is still started, but it
        // shows no article pager.
        handler.notificationOpened(new OSNotificationOpenedResult(new OSNotification("Title", "Body", null, new JSONObject("{\"blog_id\": \"12\"}"))));
        Intent neither = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class, neither).setup().get();
        assertFalse(shown(activity) instanceof ArticlePagerFragment);
    }

    /**
     * opened() checks that the intent targets LeftMenuActivity, builds that activity from it, and
     * returns the pager's first article; the cast fails if no pager is shown.
     */
    private static Post opened(Intent intent) {
        assertEquals(LeftMenuActivity.class.getName(), intent.getComponent().getClassName());
        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class, intent).setup().get();
        return ((ArticlePagerFragment) shown(activity)).articles.get(0);
    }

    @Test
    public void aReceivedNotificationIsShownWithTheStoredSoundAndVibrateChoices() {
        Screens.launch();
        // Sound is untouched and comes out enabled, while vibrate is off, so only the
        // DEFAULT_SOUND bit is set.
        Preferences.setNotificationVibrateEnabled(false);
        Notification loud = push("Kickoff in ten minutes");
        assertEquals(Notification.DEFAULT_SOUND, loud.defaults & Notification.DEFAULT_SOUND);
        assertEquals(0, loud.defaults & Notification.DEFAULT_VIBRATE);

        // Flipping both choices flips both bits in the next notification.
        Preferences.setNotificationSoundEnabled(false);
        Preferences.setNotificationVibrateEnabled(true);
        Notification quiet = push("Halftime");
        assertEquals(0, quiet.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE, quiet.defaults & Notification.DEFAULT_VIBRATE);
    }

    /** Sends a push through the push client's service and returns the notification posted for it. */
    private static Notification push(String alert) {
        // The extras "title" and "alert" carry the push's content; the alert becomes the content
        // text used for lookup below.
        Intent push = new Intent().putExtra("title", "Bears").putExtra("alert", alert);
        // startCommand(0, 1) passes flags 0 and start id 1, so the service handles the intent as a
        // started command.
        Robolectric.buildService(PushNotificationExtender.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications from earlier pushes stay posted, so the one wanted is found by its content
        // text, not by its position.
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (alert.equals(shadowOf(posted).getContentText().toString())) {
                return posted;
            }
        }
        throw new AssertionError("no notification " + alert);
    }
}
