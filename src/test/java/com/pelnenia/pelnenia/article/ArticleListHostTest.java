/*
 * Tests ArticleListHost, the fragment that lists posts for each feed mode, together with its right
 * drawer, topic header, newsletter cell, video player cell and an ad player, under Robolectric.
 * Helpers open a feed by left menu row, by browse section and topic, or by tag-search app link,
 * then wait for the refresh control to stop spinning before reading post ids out of the grid's
 * adapter. Subscribing topics 101 and 103 with toggleSubscription before a feed opens shapes what
 * Favorites, Top News and the newsletter show. Tests reshape the JSON that ApiStandIn provides
 * with api.edit, or stop its server, to reach the paging, undated and failure paths.
 */
package com.pelnenia.pelnenia.article;

import static com.pelnenia.pelnenia.Screens.shown;
import static com.pelnenia.pelnenia.Screens.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.util.Preferences;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.telvator.voltaxsdk.ima.ImaVideoAdPlayer;
import com.telvator.voltaxsdk.mmVideoView.MMVideoView;
import com.telvator.voltaxsdk.mmVideoView.VideoViewJsBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ArticleListHostTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** Opens the feed of a left menu row and waits for its posts. */
    static ArticleListHost feed(LeftMenuActivity activity, String menuRow) {
        // Screens.menu returns the fragment the row opened; the cast assumes a feed row, not
        // Browse or Settings.
        ArticleListHost host = (ArticleListHost) Screens.menu(activity, menuRow);
        awaitLoaded(host);
        return host;
    }

    /** Opens a topic's feed from the browse screen, its section first, and waits for its posts. */
    static ArticleListHost topicFeed(LeftMenuActivity activity, String section, String topic) {
        // Section and topic rows are tapped by their labels, and the fragment then shown is taken
        // as the topic feed.
        Screens.tap(((BrowseSectionsFragment) Screens.menu(activity, "Browse")).listView, section);
        Screens.tap(((BrowseTopicsFragment) shown(activity)).listView, topic);
        ArticleListHost host = (ArticleListHost) shown(activity);
        awaitLoaded(host);
        return host;
    }

    /** Opens an app link's tag search and waits for its posts. */
    static ArticleListHost search(String tag) {
        // The host comes from whatever activity Screens.open returns; tests reach that activity
        // again through host.getActivity().
        ArticleListHost host = (ArticleListHost) shown(Screens.open("pelnenia://tagsearch/" + tag));
        awaitLoaded(host);
        return host;
    }

    static void awaitLoaded(ArticleListHost host) {
        // The refresh control's spinner is the only load signal: if a load has not started
        // refreshing yet, the wait passes at once, which is why some tests also poll the post
        // count.
        SwipeRefreshLayout refresh = host.getView().findViewById(R.id.article_list_refreshControl);
        ApiStandIn.await(() -> !refresh.isRefreshing());
    }

    /** The ids of the posts the feed shows, in order. */
    static List<Integer> posts(ArticleListHost host) {
        // Only Post rows count; other rows, such as the header spacer or the More row, are
        // skipped.
        ListAdapter adapter = host.gridView.getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Post) {
                ids.add(((Post) adapter.getItem(i)).postId);
            }
        }
        return ids;
    }

    static String title(LeftMenuActivity activity) {
        // The title is read from the activity's nav title button, not from the fragment.
        return activity.navTitleButton.getText().toString();
    }

    @Test
    public void eachModeShowsItsFeedAndTitle() {
        LeftMenuActivity activity = Screens.launch();
        // Subscribing topics 101 and 103, Buffalo Bills and Chicago Bears, gives Favorites its
        // posts.
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();

        ArticleListHost favorites = feed(activity, "Favorites");
        // Favorites shows the posts of the two subscribed topics only.
        assertEquals(Arrays.asList(6001, 5001, 5003, 6003, 5010), posts(favorites));
        assertEquals("Favorites", title(activity));

        assertEquals(Arrays.asList(5004), posts(topicFeed(activity, "NFL", "Green Bay & Packers")));
        assertEquals("Green Bay & Packers", title(activity));

        ArticleListHost topNews = feed(activity, "Top News");
        // Top News shows all 13 posts, articles and videos together.
        assertEquals(Arrays.asList(6001, 5001, 5002, 5003, 5004, 6002, 5005, 5006, 5007, 5008, 5009, 6003, 5010), posts(topNews));
        assertEquals("Top News", title(activity));

        ArticleListHost video = feed(activity, "Video");
        assertEquals(Arrays.asList(6001, 6003), posts(video));
        assertEquals("Video", title(activity));

        assertEquals(Arrays.asList(5003, 5005, 5006, 6003, 5010), posts(feed(activity, "Trending")));
        assertEquals("Trending", title(activity));

        ArticleListHost search = search("bears");
        assertEquals(Arrays.asList(5003, 6003, 5010), posts(search));
        // The search title is the query, read from the search host's own activity.
        assertEquals("bears", title((LeftMenuActivity) search.getActivity()));

        // The position is set before Nearby opens; its posts can arrive after the refresh ends, so
        // the post count is polled as well.
        Screens.locate(activity, 41.88, -87.63);
        ArticleListHost nearby = feed(activity, "Nearby");
        ApiStandIn.await(() -> posts(nearby).size() > 0);
        assertEquals(Arrays.asList(5003, 6003, 5010), posts(nearby));
        assertEquals("Nearby", title(activity));
    }

    @Test
    public void aTapOpensTheArticleAmongTheNonVideoPostsOrTheVideo() {
        Screens.launch();
        ArticleListHost search = search("bears");
        LeftMenuActivity activity = (LeftMenuActivity) search.getActivity();

        // Grid position 0 is the header spacer.
        search.gridView.performItemClick(null, 3, 3);
        ArticlePagerFragment pager = (ArticlePagerFragment) shown(activity);
        assertEquals(Arrays.asList(5003, 5010), Arrays.asList(pager.articles.get(0).postId, pager.articles.get(1).postId));
        assertEquals(1, pager.currentPage);

        // Back returns to the list, and the host is fetched again from the activity before the
        // next tap.
        activity.onBackPressed();
        ArticleListHost again = (ArticleListHost) shown(activity);
        // Position 2 is the video 6003, which opens a VideoFragment instead of the pager.
        again.gridView.performItemClick(null, 2, 2);
        assertEquals("v6003", ((VideoFragment) shown(activity)).article.guid);
    }

    @Test
    public void aFullPageShowsMoreWhichLoadsTheNextPage() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        // 35 bears posts, ids 7000 to 7034, go in front of the existing ones: json.substring(1)
        // drops the original opening bracket and each new entry ends in a comma, so the joined
        // text stays one array as long as the original is not empty. Days run 1 + i % 28, so i =
        // 30 gives 2026-11-03.
        api.edit("posts.json", json -> {
            StringBuilder more = new StringBuilder("[");
            for (int i = 0; i < 35; i++) {
                more.append("{\"post_id\": ").append(7000 + i).append(", \"post_title\": \"Bears note ").append(i)
                        .append("\", \"post_date_utc\": \"2026-11-").append(String.format("%02d", 1 + i % 28)).append(" 10:00:00\", \"tags\": [\"bears\"]},");
            }
            return more + json.substring(1);
        });
        ArticleListHost bears = topicFeed(activity, "NFL", "Chicago Bears");
        // The Bears topic now has 38 posts, the 35 added plus 5003, 6003 and 5010, and the first
        // page holds 30 of them.
        assertEquals(30, posts(bears).size());

        // Showing the "More" row loads the next page.
        ListAdapter adapter = bears.gridView.getAdapter();
        // getView with no view to reuse builds the last adapter row, the More row here;
        // awaitLoaded then waits out that page's refresh.
        adapter.getView(adapter.getCount() - 1, null, bears.gridView);
        awaitLoaded(bears);
        // The second page brings the remaining 8, for 38 in all.
        ApiStandIn.await(() -> posts(bears).size() == 38);
    }

    @Test
    public void failedLoadsShowTheirDialogs() {
        Screens.launch();
        // Saved so the wait ends only once a newer dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The curling search ends in a dialog asking to remove favorites.
        ArticleListHost nothing = search("curling");
        ApiStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Remove some favorites to load your feed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the server stopped, a refresh of the same host fails and shows the load error.
        api.server.stop();
        AlertDialog tooMany = ShadowAlertDialog.getLatestAlertDialog();
        nothing.onRefresh();
        ApiStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != tooMany);
        assertEquals("The articles could not be loaded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A screen that is closing shows no dialog.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // The refresh still runs after finish(); idling and awaiting let it end, and the latest
        // dialog must still be the failure one from before.
        nothing.getActivity().finish();
        nothing.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        awaitLoaded(nothing);
        assertEquals(failed, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPostWithoutADateGoesLastWithoutATime() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        // The regex removes the first post_date_utc field with its trailing comma, from 5001, the
        // first post in the file; undated, 5001 sorts after every dated post.
        api.edit("posts.json", json -> json.replaceFirst("\"post_date_utc\": \"[^\"]*\",", ""));
        ArticleListHost topNews = feed(activity, "Top News");
        assertEquals(Arrays.asList(6001, 5002, 5003, 5004, 6002, 5005, 5006, 5007, 5008, 5009, 6003, 5010, 5001), posts(topNews));
        ListAdapter adapter = topNews.gridView.getAdapter();
        // The last adapter row is 5001's cell, whose time text is empty.
        TextView time = adapter.getView(adapter.getCount() - 1, null, topNews.gridView).findViewById(R.id.cell_article_time);
        assertEquals("", time.getText().toString());
    }

    @Test
    public void whileTheTopicsAwaitAReloadOneProgressDialogShowsUntilTheFeedLoads() {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        // needsReload is true when the first topics broadcast arrives and false at the second;
        // idling between them lets the first broadcast's posted work run.
        WebServiceHelper.getInstance().needsReload = true;
        ArticleListHost topNews = (ArticleListHost) Screens.menu(activity, "Top News");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("TopicsUpdatedNotification"));
        shadowOf(Looper.getMainLooper()).idle();

        WebServiceHelper.getInstance().needsReload = false;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("TopicsUpdatedNotification"));
        ApiStandIn.await(() -> posts(topNews).size() == 13);
        // Every dialog shown so far is checked, so a progress dialog left open by either broadcast
        // fails the test.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void favoritesWithoutTopicsShowTheEmptyStateWithTrendingOnlyTheFirstTime() {
        LeftMenuActivity activity = Screens.launch();
        Preferences.setShowWelcomeScreen(false);
        // With no subscribed topic, the first Favorites visit shows the empty state with the
        // Trending button and without the tap hint.
        ArticleListHost first = (ArticleListHost) Screens.menu(activity, "Favorites");
        View trending = first.getView().findViewById(R.id.articles_trending);
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.articles_no_favorite).getVisibility());
        assertEquals(View.VISIBLE, trending.getVisibility());
        assertEquals(View.GONE, first.getView().findViewById(R.id.articles_no_favorites_tap).getVisibility());
        trending.performClick();
        // Running 600 ms of main-looper time lets delayed work from the click finish before the
        // shown screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ArticleListHost.FeedType.Trending, ((ArticleListHost) shown(activity)).mode);

        // A later visit swaps them: the tap hint shows and the Trending button is gone.
        ArticleListHost later = (ArticleListHost) Screens.menu(activity, "Favorites");
        assertEquals(View.VISIBLE, later.getView().findViewById(R.id.articles_no_favorites_tap).getVisibility());
        assertEquals(View.GONE, later.getView().findViewById(R.id.articles_trending).getVisibility());
    }

    /** Runs the drawer's slide to its end, frame by frame, as drawing would. */
    static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms cover about 960 ms; each computeScroll call advances the slide one
        // step, and idling the looper lets time pass between steps.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theRightDrawerSearchesAndNarrowsTheFeed() {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        ArticleListHost favorites = feed(activity, "Favorites");
        DrawerLayout drawer = favorites.getView().findViewById(R.id.menu_layout);
        ListView menu = favorites.getView().findViewById(R.id.right_menu_list);
        // The right menu lists All Favorites, each subscribed topic, then a hint row.
        assertEquals(Arrays.asList("All Favorites", "Buffalo Bills", "Chicago Bears", "Edit favorites from the search menu"), Screens.rows(menu));

        // The first press of the search item opens the drawer; after text is typed, the second
        // press closes it and searches for that text.
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        ((EditText) favorites.getView().findViewById(R.id.right_menu_search)).setText("packers");
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        awaitLoaded(favorites);
        // The packers search finds only 5004, and the query becomes the title.
        assertEquals(Arrays.asList(5004), posts(favorites));
        assertEquals("packers", title(activity));

        Screens.tap(menu, "Chicago Bears");
        awaitLoaded(favorites);
        // Tapping a topic narrows the feed to it, titles the screen with it and shows the topic
        // header.
        assertEquals(Arrays.asList(5003, 6003, 5010), posts(favorites));
        assertEquals("Chicago Bears", title(activity));
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.paralax_view).getVisibility());

        // The favorite item toggles the selected topic.
        favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_selected));
        // Topic 103 was subscribed before the feed opened, so after the toggle its subscription is
        // false.
        assertFalse(topic("103").subscription);

        Screens.tap(menu, "Edit favorites");
        BrowseSectionsFragment editor = (BrowseSectionsFragment) shown(activity);
        // The Edit favorites row opens the browse screen in Edit mode.
        assertEquals(BrowseTopicsFragment.Mode.Edit, editor.mode);
    }

    @Test
    public void aSettingFeedNarrowsToASecondaryNavSetting() {
        LeftMenuActivity activity = Screens.launch();
        ArticleListHost topNews = feed(activity, "Top News");
        ListView menu = topNews.getView().findViewById(R.id.right_menu_list);
        // The secondary nav's own "All" setting stands for the group, so the group's row is blank.
        assertEquals(Arrays.asList("", "All News", "Football", "Basketball"), Screens.rows(menu));
        // Tapping a secondary nav setting narrows the same host to that setting's posts and titles
        // the screen with it.
        Screens.tap(menu, "Basketball");
        awaitLoaded(topNews);
        assertEquals(Arrays.asList(6002, 5005, 5006), posts(topNews));
        assertEquals("Basketball", title(activity));
    }

    @Test
    public void aTopicFeedShowsItsHeaderAndScrollingFadesTheBarIn() {
        LeftMenuActivity activity = Screens.launch();
        ArticleListHost bears = topicFeed(activity, "NFL", "Chicago Bears");
        View header = bears.getView().findViewById(R.id.paralax_view);
        // The header shows the topic name over a filter tinted with the topic's display colour.
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Chicago Bears", ((TextView) bears.getView().findViewById(R.id.paralax_title_label)).getText().toString());
        assertEquals(topic("103").getDisplayColor().intValue(), ((ColorDrawable) bears.getView().findViewById(R.id.paralax_filter_view).getBackground()).getColor());

        // The posts start below the header's title.
        int[] label = new int[2];
        TextView title = bears.getView().findViewById(R.id.paralax_title_label);
        title.getLocationOnScreen(label);
        // first counts rows from the first visible position until a post is met, and the same
        // count indexes getChildAt because children are numbered from the first visible row.
        int first = 0;
        while (!(bears.gridView.getItemAtPosition(bears.gridView.getFirstVisiblePosition() + first) instanceof Post)) {
            first++;
        }
        int[] post = new int[2];
        bears.gridView.getChildAt(first).getLocationOnScreen(post);
        assertTrue(post[1] >= label[1] + title.getHeight());

        // onScrollChanged takes the scroll offset first: at 0 the title is transparent, at 400 it
        // is half opaque while the header has moved up by half the offset, 200 pixels, and by 600
        // it is fully opaque.
        bears.onScrollChanged(0, false, false);
        assertEquals(0f, activity.navTitleButton.getAlpha(), 0.01);
        bears.onScrollChanged(400, false, true);
        assertEquals(0.5f, activity.navTitleButton.getAlpha(), 0.01);
        assertEquals(-200f, header.getTranslationY(), 0.01);
        bears.onScrollChanged(600, false, true);
        assertEquals(1f, activity.navTitleButton.getAlpha(), 0.01);
    }

    @Test
    public void comingBackFromAnArticleAsksOnceForARating() {
        LeftMenuActivity activity = Screens.launch();
        Preferences.setShowRateAppScreen(true);
        ArticleListHost trending = feed(activity, "Trending");
        // Position 1 is the first post, just past the header row.
        trending.gridView.performItemClick(null, 1, 1);
        shown(activity);
        activity.onBackPressed();
        shown(activity);
        assertEquals("Rate PelneNia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Showing the prompt clears its preference, so a later return asks no more.
        assertFalse(Preferences.shouldShowRateAppScreen());
    }

    /** The feed's view of the first row whose layout holds the view id. */
    static View cellWith(ArticleListHost host, int id) {
        // Each row is built with no view to reuse until one whose layout holds the id; null means
        // no such row, which tests use to show that a cell is gone.
        ListAdapter adapter = host.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, host.gridView);
            if (cell != null && cell.findViewById(id) != null) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void theNewsletterCellSignsUpWithTheFavoriteTagsAndGoesAway() {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        ArticleListHost topNews = feed(activity, "Top News");
        assertEquals(13, posts(topNews).size());

        View cell = cellWith(topNews, R.id.cell_newsletter_email);
        RecyclerView icons = cell.findViewById(R.id.cell_newsletter_topics);
        // One topic icon per subscribed topic, two here.
        assertEquals(2, icons.getAdapter().getItemCount());
        EditText email = cell.findViewById(R.id.cell_newsletter_email);
        // An invalid address is refused with an alert, and the server records no sign-up.
        email.setText("not an email");
        cell.findViewById(R.id.cell_newsletter_sign_up).performClick();
        assertEquals("Please enter a valid email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(api.server.newsletterSignups.isEmpty());

        email.setText("fan@example.com");
        cell.findViewById(R.id.cell_newsletter_sign_up).performClick();
        ApiStandIn.await(() -> Preferences.isSignedUpForNewsletter());
        assertEquals("fan@example.com", api.server.newsletterSignups.get(0).get("email"));
        // The sign-up carries the address and the subscribed topics' tags joined with a comma.
        assertEquals("bills,bears", api.server.newsletterSignups.get(0).get("TAG"));
        assertEquals("You are signed up for the newsletter.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once signed up, no row holds the newsletter cell.
        assertEquals(null, cellWith(topNews, R.id.cell_newsletter_email));
    }

    @Test
    public void alreadySubscribedHidesTheNewsletterCell() {
        LeftMenuActivity activity = Screens.launch();
        ArticleListHost topNews = feed(activity, "Top News");
        // The already-subscribed link removes the cell without dropping any of the 13 posts.
        cellWith(topNews, R.id.cell_newsletter_email).findViewById(R.id.cell_newsletter_already_subscribed).performClick();
        shown(activity);
        assertEquals(null, cellWith(topNews, R.id.cell_newsletter_email));
        assertEquals(13, posts(topNews).size());
    }

    @Test
    public void theVideoPlayerCellLoadsTheFavoritesSectionAndFollowsThePage() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        ArticleListHost topNews = feed(activity, "Top News");
        MMVideoView player = cellWith(topNews, R.id.mm_video_view).findViewById(R.id.mm_video_view);
        // With only 101 subscribed, the player's web view loads the content id expected for that
        // topic's section.
        assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("contentId=01f2e1svfv0jp4pk16"));

        // The web view's VoltaxBridge interface is called as page script would call it, one JSON
        // object per message.
        VideoViewJsBridge bridge = (VideoViewJsBridge) shadowOf(player.getWebView()).getJavascriptInterface("VoltaxBridge");
        // An ad opportunity message leads to an ads request for its tag URL.
        bridge.postMessage("{\"action\": \"onAdOpportunity\", \"tag\": \"https://ads.example/tag?sz=640x480\", \"isMuted\": true}");
        // A height message resizes the player from dp to pixels: 240 at a density of 2.0 is 480
        // pixels.
        bridge.postMessage("{\"height\": 240}");
        // A non-fatal error message is still kept as the player's last error.
        bridge.postMessage("{\"action\": \"error\", \"errorCode\": 7, \"errorMessage\": \"no media\", \"isFatalError\": false}");
        shown(activity);
        assertEquals("https://ads.example/tag?sz=640x480", ImaSdkFactory.lastAdsLoader.requests.get(0).getAdTagUrl());
        assertEquals((int) (240 * player.getResources().getDisplayMetrics().density), player.getLayoutParams().height);
        assertTrue(player.getLastError() != null);
    }

    @Test
    public void anAdPlayerReleasedByTheAdsSdkStopsReportingProgress() throws Exception {
        ImaVideoAdPlayer player = new ImaVideoAdPlayer(new VideoView(RuntimeEnvironment.getApplication()));
        AtomicInteger updates = new AtomicInteger();
        player.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {
            public void onEnded(AdMediaInfo mediaInfo) {
            }

            public void onError(AdMediaInfo mediaInfo) {
            }

            public void onAdProgress(AdMediaInfo mediaInfo, VideoProgressUpdate progress) {
                updates.incrementAndGet();
            }
        });
        // Progress callbacks are counted after playAd(null) and an immediate release.
        player.playAd(null);
        player.release();
        // A real 600 ms sleep gives any progress timer still scheduled time to report, and the
        // count must stay at zero.
        Thread.sleep(600);
        assertEquals(0, updates.get());
    }

    @Test
    public void theVideoPlayerCellFallsBackToLifestyleWhenTheFavoritesGroupOrSectionIsHidden() {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        // Hiding both the group of topic 101 and the NFL section makes the player load a different
        // content id.
        Group afcEast = (Group) new Group().findFirstWhere("id = " + topic("101").groupID);
        afcEast.hidden = true;
        afcEast.update();
        Section nfl = (Section) new Section().findFirstWhere("sectionName = 'NFL'");
        nfl.hidden = true;
        nfl.update();
        MMVideoView player = cellWith(feed(activity, "Top News"), R.id.mm_video_view).findViewById(R.id.mm_video_view);
        assertTrue(shadowOf(player.getWebView()).getLastLoadedUrl().contains("contentId=01f3w5pcm6azy3y41b"));
    }
}
