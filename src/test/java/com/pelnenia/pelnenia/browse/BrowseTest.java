/*
 * Robolectric tests for the topic screens: the welcome flow, the showWelcome launch extra, section
 * and topic lists with their search fields, editing favorites, pull to refresh, the trending row
 * and subsection groups. They move through the UI with the Screens helpers, which pick left menu
 * entries, tap rows by label and read row labels, with headers shown in brackets. Subscriptions
 * are counted straight from the database through Topic, so the checks do not rely on what the UI
 * shows.
 */
package com.pelnenia.pelnenia.browse;

import static com.pelnenia.pelnenia.Screens.rows;
import static com.pelnenia.pelnenia.Screens.menu;
import static com.pelnenia.pelnenia.Screens.shown;
import static com.pelnenia.pelnenia.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Robolectric runs the activities, list adapters and dialogs on the JVM, and lets the tests drive
 * the main looper by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /**
     * Counts Topic rows whose subscription column is 1.
     */
    private static int subscribed() {
        return new Topic().countWhere("subscription = 1");
    }

    @Test
    public void welcomeTopicsSubscribeAndTheButtonFollowsTheLabels() {
        LeftMenuActivity activity = Screens.launch();
        // A first launch with no favorites opens the welcome sections screen.
        BrowseSectionsFragment welcome = (BrowseSectionsFragment) shown(activity);
        TextView noThanks = welcome.getView().findViewById(R.id.welcome_no_thanks);
        TextView skip = welcome.getView().findViewById(R.id.welcome_skip);
        Button button = welcome.getView().findViewById(R.id.welcome_button);
        assertEquals("NO THANKS", noThanks.getText().toString());
        assertEquals("Skip and go to trending", skip.getText().toString());
        assertEquals("Go To Trending", button.getContentDescription());

        // In welcome mode a section opens its topics in Welcome mode, where tapping a topic
        // subscribes it and does not open a feed.
        tap(welcome.listView, "NFL");
        BrowseTopicsFragment nfl = (BrowseTopicsFragment) shown(activity);
        assertEquals(BrowseTopicsFragment.Mode.Welcome, nfl.mode);
        tap(nfl.listView, "Buffalo Bills");
        tap(nfl.listView, "Chicago Bears");
        assertEquals(2, subscribed());
        // With two favorites the labels have not changed yet.
        assertEquals("NO THANKS", ((TextView) nfl.getView().findViewById(R.id.welcome_no_thanks)).getText().toString());

        // The third favorite switches the labels, the skip text and the button description from
        // trending to favorites.
        tap(nfl.listView, "Miami Dolphins");
        assertEquals(3, subscribed());
        assertEquals("SAVE", ((TextView) nfl.getView().findViewById(R.id.welcome_no_thanks)).getText().toString());
        assertEquals("Go to your favorites", ((TextView) nfl.getView().findViewById(R.id.welcome_skip)).getText().toString());
        assertEquals("Go To Favorites", nfl.getView().findViewById(R.id.welcome_button).getContentDescription());
        nfl.getView().findViewById(R.id.welcome_button).performClick();
        // Advances the paused main looper by 600 ms so the delayed navigation runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ArticleListHost.FeedType.Favorites, ((ArticleListHost) shown(activity)).mode);
    }

    @Test
    public void theShowWelcomeFlagResetsOrSkipsTheWelcome() {
        Screens.launch();
        Topic bears = (Topic) new Topic().findFirstWhere("topicID = '103'");
        // Subscribes one topic straight through the model so the reset below can be seen.
        bears.toggleSubscription();
        assertEquals(1, subscribed());

        Intent again = new Intent(RuntimeEnvironment.getApplication(), LeftMenuActivity.class).putExtra("showWelcome", true);
        LeftMenuActivity welcome = Robolectric.buildActivity(LeftMenuActivity.class, again).setup().get();
        // With showWelcome set to true, the count drops from 1 to 0, so every subscription is
        // cleared.
        assertEquals(0, subscribed());
        BrowseSectionsFragment sections = (BrowseSectionsFragment) shown(welcome);
        assertEquals(BrowseTopicsFragment.Mode.Welcome, sections.mode);
        // Before three favorites the button goes to the first plain main menu feed.
        sections.getView().findViewById(R.id.welcome_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ArticleListHost.FeedType.Trending, ((ArticleListHost) shown(welcome)).mode);

        Intent skip = new Intent(RuntimeEnvironment.getApplication(), LeftMenuActivity.class).putExtra("showWelcome", false);
        // With showWelcome set to false, the welcome screen is skipped and Favorites opens, even
        // though no topic is subscribed at this point.
        LeftMenuActivity favorites = Robolectric.buildActivity(LeftMenuActivity.class, skip).setup().get();
        assertEquals(ArticleListHost.FeedType.Favorites, ((ArticleListHost) shown(favorites)).mode);
    }

    @Test
    public void browseSectionsOpenTheirGroupsOrTopicsAndATopicOpensItsFeed() {
        LeftMenuActivity activity = Screens.launch();
        BrowseSectionsFragment browse = (BrowseSectionsFragment) menu(activity, "Browse");
        // NCAA FOOTBALL has groups, so it opens a SubsectionFragment, while NFL opens its topic
        // list directly.
        tap(browse.listView, "NCAA FOOTBALL");
        assertTrue(shown(activity) instanceof SubsectionFragment);
        activity.onBackPressed();

        tap(browse.listView, "NFL");
        BrowseTopicsFragment nfl = (BrowseTopicsFragment) shown(activity);
        assertEquals(Arrays.asList("[AFC EAST]", "Buffalo Bills", "Miami Dolphins", "[NFC NORTH]", "Chicago Bears", "Green Bay & Packers"), rows(nfl.listView));
        ((EditText) nfl.getView().findViewById(R.id.browse_topics_search)).setText("pack");
        // The filter matches without regard to case: "pack" finds "Green Bay & Packers", and the
        // group headers drop out.
        assertEquals(Arrays.asList("Green Bay & Packers"), rows(nfl.listView));
        tap(nfl.listView, "Packers");
        ArticleListHost feed = (ArticleListHost) shown(activity);
        assertEquals(ArticleListHost.FeedType.Topic, feed.mode);
        assertEquals("104", feed.selectedTopic.topicID);
        // Outside welcome mode, tapping a topic opens its feed and subscribes nothing.
        assertEquals(0, subscribed());

        // Typing in the sections screen lists the matching topics of all sections.
        activity.onBackPressed();
        // The two presses go from the feed back to the NFL topics, then to the sections.
        activity.onBackPressed();
        ((EditText) browse.getView().findViewById(R.id.browse_sections_search)).setText("new york");
        // Searching from the sections screen lists matching topics from every section as a flat
        // list.
        assertEquals(Arrays.asList("New York Knicks"), rows(browse.listView));
    }

    @Test
    public void editModeListsFavoritesAndSectionsUnderHeadersAndTapsToggleTheStar() {
        LeftMenuActivity activity = Screens.launch();
        ((Topic) new Topic().findFirstWhere("topicID = '201'")).toggleSubscription();
        ArticleListHost favorites = (ArticleListHost) menu(activity, "Favorites");
        // The right menu on the Favorites feed offers the entry that opens edit mode.
        tap(favorites.getView().findViewById(R.id.right_menu_list), "Edit favorites");
        BrowseSectionsFragment edit = (BrowseSectionsFragment) shown(activity);
        assertEquals(BrowseTopicsFragment.Mode.Edit, edit.mode);
        assertEquals(Arrays.asList("[CURRENT FAVORITES]", "Boston Celtics", "[ADD FAVORITES]", "NEARBY", "TRENDING", "NFL", "NBA", "NCAA FOOTBALL"), rows(edit.listView));
        // Row 1 is Boston Celtics under the first header. Its star's description joins the topic
        // name with its state.
        assertEquals("Boston Celtics Favorite", edit.listView.getAdapter().getView(1, null, edit.listView).findViewById(R.id.cell_topic_favorite).getContentDescription());

        tap(edit.listView, "Boston Celtics");
        // In edit mode a tap toggles the star, and the screen stays in place.
        assertEquals(0, subscribed());
        assertEquals("Boston Celtics Not Favorite", edit.listView.getAdapter().getView(1, null, edit.listView).findViewById(R.id.cell_topic_favorite).getContentDescription());
        assertEquals(edit, shown(activity));
    }

    @Test
    public void pullToRefreshReloadsTopicsAndAFailedRefreshShowsTheErrorDialog() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        BrowseSectionsFragment browse = (BrowseSectionsFragment) menu(activity, "Browse");
        SwipeRefreshLayout refresh = browse.getView().findViewById(R.id.browse_sections_refreshControl);

        api.edit("topics.json", json -> json.replace("\"NBA\"", "\"WNBA\""));
        // The spinner is set by hand because onRefresh is called directly and not through a swipe.
        // The wait then ends when the refresh clears it.
        refresh.setRefreshing(true);
        browse.onRefresh();
        ApiStandIn.await(() -> !refresh.isRefreshing());
        assertTrue(rows(browse.listView).contains("WNBA"));

        api.server.stop();
        // The last dialog is kept so the wait only ends on a new dialog and not an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        browse.onRefresh();
        ApiStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("The topics could not be refreshed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed refresh also clears the spinner.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void theTrendingRowIsBlankOnceItsSettingIsGone() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        BrowseSectionsFragment browse = (BrowseSectionsFragment) menu(activity, "Browse");
        // The regex removes the trending line together with its newline and indentation.
        api.edit("settings.json", json -> json.replaceFirst("\n\\s*\"trending\": .*", ""));
        WebServiceHelper.getInstance().loadSettings(false, false, null);
        ApiStandIn.await(() -> Setting.buildWhere(Setting.getTrendingKey()) == null);
        // The trending row keeps its place but its label is empty, while the other rows stay as
        // they were.
        assertEquals(Arrays.asList("NEARBY", "", "NFL", "NBA", "NCAA FOOTBALL"), rows(browse.listView));
    }

    @Test
    public void subsectionListsItsGroupsFindsTheirTopicsAndOpensAGroup() {
        LeftMenuActivity activity = Screens.launch();
        BrowseSectionsFragment browse = (BrowseSectionsFragment) menu(activity, "Browse");
        tap(browse.listView, "NCAA FOOTBALL");
        SubsectionFragment ncaa = (SubsectionFragment) shown(activity);
        // The subsection lists its groups as rows.
        assertEquals(Arrays.asList("BIG TEN", "SEC"), rows(ncaa.listView));

        EditText search = ncaa.getView().findViewById(R.id.browse_groups_search);
        search.setText("o");
        // Typing "o" lists the matching topics across every group of the subsection, sorted by
        // name. Clearing the field brings the groups back.
        assertEquals(Arrays.asList("Alabama Crimson Tide", "Michigan Wolverines", "Ohio State Buckeyes"), rows(ncaa.listView));
        search.setText("");

        tap(ncaa.listView, "BIG TEN");
        BrowseTopicsFragment bigTen = (BrowseTopicsFragment) shown(activity);
        assertEquals("Big Ten", bigTen.group.groupName);
        assertEquals(Arrays.asList("Michigan Wolverines", "Ohio State Buckeyes"), rows(bigTen.listView));
        // The nav title shows the group name in capitals: "Big Ten" becomes "BIG TEN".
        assertEquals("BIG TEN", activity.navTitleButton.getText().toString());
    }
}
