/*
 * Drives LeftMenuActivity under Robolectric through its left slide menu, home button, back key,
 * drags, a debug view in the nav bar, app links and location-permission results, then checks which
 * fragment is shown and what state it holds. Each test starts from Screens.launch() with its own
 * ApiStandIn rule, whose await helper polls until asynchronous loads land in the database. Private
 * helpers read view state directly: slideMenu finds the SlideMenu among the decor view's children,
 * homeIcon searches the view tree for the action bar's Toolbar, and drag sends a synthetic touch
 * sequence through the activity's dispatchTouchEvent.
 */
package com.pelnenia.pelnenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.pelnenia.pelnenia.Screens.shown;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toolbar;

import androidx.fragment.app.Fragment;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.settings.SettingsFragment;
import com.quavonix.menu.SlideMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuActivityTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh
     * ApiStandIn.
     */
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void menuRowsSwitchScreens() {
        LeftMenuActivity activity = Screens.launch();
        // Each pair is a menu label and the name of the FeedType its screen should be in; Top News
        // runs a Setting feed rather than a mode of its own. It is kept last so that the check
        // after the loop reads the selectedSetting of the screen still shown.
        String[][] rows = {{"Favorites", "Favorites"}, {"Trending", "Trending"}, {"Nearby", "Nearby"}, {"Video", "Video"}, {"Top News", "Setting"}};
        for (String[] row : rows) {
            Screens.menu(activity, row[0]);
            Fragment screen = shown(activity);
            // The label doubles as the assertion message so a failure names the row;
            // FeedType.valueOf throws IllegalArgumentException for a name that is not a constant,
            // which also fails the test.
            assertEquals(row[0], ArticleListHost.FeedType.valueOf(row[1]), ((ArticleListHost) screen).mode);
        }
        assertEquals("Top News", ((ArticleListHost) shown(activity)).selectedSetting.name);
        Screens.menu(activity, "Browse");
        assertTrue(shown(activity) instanceof BrowseSectionsFragment);
        Screens.menu(activity, "Settings");
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    /**
     * Only direct children of the decor view are checked, so the SlideMenu must sit there;
     * otherwise the AssertionError fails the calling test.
     */
    private static SlideMenu slideMenu(LeftMenuActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SlideMenu) {
                return (SlideMenu) decor.getChildAt(i);
            }
        }
        throw new AssertionError("no slide menu");
    }

    /** The icon the action bar shows at its home position. */
    private static int homeIcon(LeftMenuActivity activity) {
        // Breadth-first walk: the list grows while it is read by index, so children appended from
        // one view are visited after the views already queued. The first Toolbar met wins, and the
        // resource id its logo was created from comes from the drawable's shadow, which lets tests
        // compare against R.drawable ids.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Toolbar) {
                return shadowOf(((Toolbar) views.get(i)).getLogo()).getCreatedFromResId();
            } else if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        throw new AssertionError("no action bar");
    }

    @Test
    public void homeAndBackOpenTheMenuOnARootScreenAndGoBackOtherwise() {
        LeftMenuActivity activity = Screens.launch();
        // On a root screen the home icon is the menu icon, and home opens the menu.
        assertEquals(R.drawable.menu_icon, homeIcon(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(slideMenu(activity).isMenuOpen());
        // Browse is also a root screen: choosing it from the open menu closes the menu, and back
        // on it reopens the menu rather than leaving.
        Screens.menu(activity, "Browse");
        assertFalse(slideMenu(activity).isMenuOpen());
        activity.onBackPressed();
        assertTrue(slideMenu(activity).isMenuOpen());
        // Closed here so the later check that home pops the topic screen without opening the menu
        // starts from a closed menu.
        slideMenu(activity).closeMenu();

        // A topic opened from the browse screen is stacked on it; back pops it.
        BrowseSectionsFragment browse = (BrowseSectionsFragment) shown(activity);
        ListView list = browse.listView;
        // Stays -1 if no Section row is named NFL; rows of other types are skipped by the
        // instanceof check, and the last matching row wins.
        int nfl = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Section && ((Section) list.getAdapter().getItem(i)).sectionName.equals("NFL")) {
                nfl = i;
            }
        }
        // The row index serves as both position and id, and the click listener receives a null
        // view.
        list.performItemClick(null, nfl, nfl);
        assertTrue(shown(activity) instanceof BrowseTopicsFragment);
        // A stacked screen swaps the home icon for the back arrow.
        assertEquals(R.drawable.back_arrow, homeIcon(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // assertSame proves back returned to the same BrowseSectionsFragment instance rather than
        // a rebuilt one; the icon then reverts to the menu icon.
        assertSame(browse, shown(activity));
        assertFalse(slideMenu(activity).isMenuOpen());
        assertEquals(R.drawable.menu_icon, homeIcon(activity));
    }

    /**
     * All four events share downTime t and step 50 ms apart; x goes from fromX through the
     * midpoint to toX while y drifts only 5 pixels, so the gesture is mostly horizontal. For
     * drag(activity, 20, 300) the x values are 20, 160, 300, 300 and y is 400, 402, 405, 405.
     */
    private static void drag(LeftMenuActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 402, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 405, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 405, 0));
    }

    @Test
    public void aHorizontalDragOpensAndClosesTheMenuUnlessTheScreenTakesItsOwnSwipes() {
        LeftMenuActivity activity = Screens.launch();
        // With swipes enabled the screen keeps the 280-pixel drag and the menu stays shut; with
        // them disabled the same drag opens it and the reverse drag from 300 to 20 closes it.
        activity.setSwipeEnabled(true);
        drag(activity, 20, 300);
        assertFalse(slideMenu(activity).isMenuOpen());

        activity.setSwipeEnabled(false);
        drag(activity, 20, 300);
        assertTrue(slideMenu(activity).isMenuOpen());
        drag(activity, 300, 20);
        assertFalse(slideMenu(activity).isMenuOpen());
    }

    @Test
    public void tenQuickTapsOnTheNavBarListTheScreensRequests() {
        LeftMenuActivity activity = Screens.launch();
        View debug = activity.getActionBar().getCustomView().findViewById(R.id.nav_bar_debug_view);
        int[] place = new int[2];
        debug.getLocationInWindow(place);
        // Centre of the debug view in window coordinates: for a view placed at x 100 with width
        // 40, x is 120.
        float x = place[0] + debug.getWidth() / 2f;
        float y = place[1] + debug.getHeight() / 2f;
        // All ten taps go out back to back with no looper time passing, each with DOWN and UP at
        // the same instant.
        for (int i = 0; i < 10; i++) {
            long t = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String topicsUrl = "http://127.0.0.1:18470/api/topics/";
        // The first dialog item labels the topics URL; clicking it copies the bare URL, without
        // the label, to the clipboard.
        assertEquals("Get Topics URL: " + topicsUrl, shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(topicsUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Screens.open returns the activity that handled the link; this returns the fragment that
     * activity shows.
     */
    private static Fragment open(String link) {
        return shown(Screens.open(link));
    }

    @Test
    public void appLinksOpenASearchOrAnArticle() {
        Screens.launch();
        // A tagsearch link opens a search feed whose query is the link's path.
        ArticleListHost search = (ArticleListHost) open("pelnenia://tagsearch/bears");
        assertEquals(ArticleListHost.FeedType.SearchQuery, search.mode);
        assertEquals("bears", search.searchQuery);

        // The target_url parameter becomes the article's web link unchanged.
        ArticlePagerFragment target = (ArticlePagerFragment) open("pelnenia://article?target_url=http://127.0.0.1:18470/story/3/");
        assertEquals("http://127.0.0.1:18470/story/3/", target.articles.get(0).webLink);

        ArticlePagerFragment other = (ArticlePagerFragment) open("pelnenia://www.example.com/story/9");
        assertEquals("https://www.example.com/story/9", other.articles.get(0).webLink);
    }

    @Test
    public void aLocationPermissionResultLoadsTheNearbyTopics() {
        LeftMenuActivity activity = Screens.launch();
        // No topic is flagged nearby before the permission result arrives.
        assertEquals(0, (int) new Topic().countWhere("nearby = 1"));
        Screens.locate(activity, 42.36, -71.06);

        // Calls the result handler directly, as if fine location had just been granted, with no
        // system dialog; Screens.locate has already given the device a position.
        activity.onRequestPermissionsResult(1337, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The nearby topics are saved asynchronously, so the table is polled rather than checked
        // once.
        ApiStandIn.await(() -> new Topic().countWhere("nearby = 1") > 0);
        assertEquals("201", ((Topic) new Topic().findFirstWhere("nearby = 1")).topicID);
    }

    @Test
    public void withTheNetworkLocationOffTheNearbyLookupLetsItsListenerGo() {
        LeftMenuActivity activity = Screens.launch();
        // Both location permissions are granted on the application shadow and only the network
        // provider is turned off, so the lookup runs with that provider unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        activity.onRequestPermissionsResult(1337, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs any work the handler posted before the listeners are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty list shows the lookup left no location listener registered with the manager.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
