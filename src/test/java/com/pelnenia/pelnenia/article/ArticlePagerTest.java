/*
 * Robolectric tests that act as a reader would. Each test launches the activity, opens Top News
 * from the left menu, taps a post in the feed grid and then checks the fragment that appears:
 * which page it shows, what the WebView loads, the options menu, back handling, link routing,
 * fullscreen video and the video player. The helpers chain together: open returns the screen shown
 * after the tap, page finds the pager's child WebFragment for a post id, web takes that page's
 * WebView, and menu reads the options menu once the screen has settled. Fixture edits through the
 * ApiStandIn rule are made before the screen that reads them is opened.
 */
package com.pelnenia.pelnenia.article;

import static com.pelnenia.pelnenia.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.util.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric runs the views, WebView shadows, menus and dialogs on the JVM, so the tests can read
 * loaded URLs and started intents through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** Opens Top News from the left menu and taps the post with the id, as a reader does. */
    static Fragment open(LeftMenuActivity activity, int id) {
        ArticleListHost feed = (ArticleListHost) Screens.menu(activity, "Top News");
        // Without this wait the adapter may still be empty, and the search below would end in the
        // AssertionError.
        ArticleListHostTest.awaitLoaded(feed);
        ListAdapter adapter = feed.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not a Post are skipped, so the cast only runs on real posts.
            if (adapter.getItem(i) instanceof Post && ((Post) adapter.getItem(i)).postId == id) {
                // Clicks with no row view, passing position i as both position and id, which is
                // enough to fire the grid's item listener.
                feed.gridView.performItemClick(null, i, i);
                // Callers cast the result to ArticlePagerFragment for articles or to VideoFragment
                // for post 6001.
                return shown(activity);
            }
        }
        throw new AssertionError("no post " + id);
    }

    /**
     * The shown call first lets the pager settle so its child pages exist. Only pages the pager
     * has created can be found, for example the chosen post and its neighbours, such as 5004 next
     * to 5003.
     */
    static WebFragment page(ArticlePagerFragment pager, int id) {
        shown((LeftMenuActivity) pager.getActivity());
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof WebFragment && ((WebFragment) fragment).article.postId == id) {
                return (WebFragment) fragment;
            }
        }
        throw new AssertionError("no page for " + id);
    }

    static WebView web(WebFragment page) {
        return page.getView().findViewById(R.id.article_web);
    }

    /** The options menu as the activity has built it for the screen shown. */
    static Menu menu(LeftMenuActivity activity) {
        // The screen is settled first so the menu matches the page now in view.
        shown(activity);
        return shadowOf(activity).getOptionsMenu();
    }

    /** Serves 5003 without a web link or a permalink, and 5002 with a web link of its own. */
    private void hostBearsStory() throws Exception {
        // Each removed entry carries its trailing comma, so the JSON stays valid. 5002's web link
        // is pointed at its story URL and not at the API page.
        api.edit("posts.json", json -> json
                .replace("\"web_view_permalink\": \"{base}/api/post/5003/\",", "")
                .replace("\"permalink\": \"{base}/story/5003/\",", "")
                .replace("\"web_view_permalink\": \"{base}/api/post/5002/\"", "\"web_view_permalink\": \"{base}/story/5002/\""));
    }

    @Test
    public void thePagerShowsTheChosenPostAndSwipesToTheOthers() throws Exception {
        // This must run before launch, because the edits only reach screens loaded after them.
        hostBearsStory();
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = (ArticlePagerFragment) open(activity, 5003);
        ViewPager view = pager.getView().findViewById(R.id.article_pager);
        // The pager holds the feed's posts without the videos: 5001, 5002, 5003, ...
        assertEquals(2, view.getCurrentItem());
        WebView hostedWeb = web(page(pager, 5003));
        assertEquals("http://127.0.0.1:18470/api/post/5003/", shadowOf(hostedWeb).getLastLoadedUrl());
        assertEquals("pelnenia-android", shadowOf(hostedWeb).getLastAdditionalHttpHeaders().get("x-api-key"));

        // Index 1 is 5002 in the order 5001, 5002, 5003. It loads its own story link.
        view.setCurrentItem(1);
        assertEquals("http://127.0.0.1:18470/story/5002/", shadowOf(web(page(pager, 5002))).getLastLoadedUrl());
    }

    @Test
    public void theTextSizeButtonCyclesAndEveryOpenPageFollows() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = (ArticlePagerFragment) open(activity, 5003);
        // Each tap moves one step through the sizes. After four taps it is back at M, so the cycle
        // starts from M.
        String[] sizes = {"L", "XL", "S", "M"};
        for (String size : sizes) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(R.id.menu_text_size));
            assertEquals(size, Preferences.getArticleTextSize());
            assertEquals("javascript:setSize('" + size + "')", shadowOf(web(page(pager, 5003))).getLastLoadedUrl());
            // 5004 is off screen next to 5003, yet it also receives the setSize call, so every
            // open page follows the change and not only the visible one.
            assertEquals("javascript:setSize('" + size + "')", shadowOf(web(page(pager, 5004))).getLastLoadedUrl());
        }
    }

    @Test
    public void shareIsOfferedOnlyWithAShareUrlAndSendsTitleAndUrl() throws Exception {
        hostBearsStory();
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = (ArticlePagerFragment) open(activity, 5003);
        // 5003 lost both its links in hostBearsStory, so no share item is built for it.
        assertNull(menu(activity).findItem(R.id.menu_share));
        ((ViewPager) pager.getView().findViewById(R.id.article_pager)).setCurrentItem(1);
        assertNotNull(menu(activity).findItem(R.id.menu_share));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(R.id.menu_share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Dolphins quarterback cleared to play", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title, then ", shared from PelneNia: ", then the share URL.
        assertEquals("Dolphins quarterback cleared to play, shared from PelneNia: http://127.0.0.1:18470/story/5002/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesBackInThePageFirstThenLeavesThePager() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = (ArticlePagerFragment) open(activity, 5001);
        WebView web = web(page(pager, 5001));
        // Two history entries let the WebView report that it can go back, so the first back press
        // is spent inside the page.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:18470/story/5001/");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:18470/story/1/");
        // Settles the screen so the back presses reach the pager.
        menu(activity);

        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(pager, shown(activity));
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ArticleListHost);
    }

    @Test
    public void linksStayInThePageGoThroughTheAppOrOpenOutside() {
        LeftMenuActivity activity = Screens.launch();
        WebView web = web(page((ArticlePagerFragment) open(activity, 5001), 5001));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Before onPageFinished every URL stays in the WebView, a foreign site included, and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/story/1/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://disqus.com/next/login/?forum=pelnenia"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/before-load"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Marks the page as loaded, which changes how later navigations are routed.
        client.onPageFinished(web, "http://127.0.0.1:18470/api/post/5001/");
        // After the page loaded, a login in progress keeps its pages in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/login-step"));
    }

    @Test
    public void afterLoadingOtherLinksOpenOutsideAndAppLinksOpenInTheApp() {
        LeftMenuActivity activity = Screens.launch();
        WebView web = web(page((ArticlePagerFragment) open(activity, 5001), 5001));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://127.0.0.1:18470/api/post/5001/");

        // Once loaded, a foreign link is taken over and sent out as ACTION_VIEW with its URL as
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/other"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/other", outside.getDataString());

        // A posted comment reloads the article at the next navigation.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/wp-comments-post.php"));
        // The navigation after the comment post is taken over, and the article's API page is
        // reloaded instead of the #comments link.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/story/5001/#comments"));
        assertEquals("http://127.0.0.1:18470/api/post/5001/", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "pelnenia://tagsearch/bears"));
        ArticleListHost search = (ArticleListHost) shown(activity);
        assertEquals(ArticleListHost.FeedType.SearchQuery, search.mode);
        assertEquals("bears", search.searchQuery);
    }

    @Test
    public void aWebVideoGoingFullscreenSwapsInTheFullscreenContainer() {
        LeftMenuActivity activity = Screens.launch();
        WebFragment page = page((ArticlePagerFragment) open(activity, 5001), 5001);
        WebChromeClient chrome = shadowOf(web(page)).getWebChromeClient();
        View video = new View(activity);
        // An array so the lambda can record that hiding the custom view calls its callback.
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup fullscreen = page.getView().findViewById(R.id.videoLayout);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertSame(video, fullscreen.getChildAt(0));
        // The page content is hidden while the video fills the container.
        assertEquals(View.GONE, page.getView().findViewById(R.id.nonVideoLayout).getVisibility());

        chrome.onHideCustomView();
        assertEquals(View.GONE, fullscreen.getVisibility());
        // Hiding empties the container, so the next video starts with no child views.
        assertEquals(0, fullscreen.getChildCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void aVideoIsLookedUpAndStartedOrItsMissingPartIsReported() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        VideoFragment player = (VideoFragment) open(activity, 6001);
        // Waits for the player to load post 6001's video v6001 from the fixture and start it.
        ApiStandIn.await(() -> player.videoView.isPlaying());
        assertEquals("v6001", player.videoView.getList().get(0).getId());

        // Each pair holds a fixture field and the message expected when that field is blank.
        String[][] missing = {{"\"account_id\": \"1000000000001\"", "This video has no account id."},
                {"\"policy_key\": \"BCpk-stand-in\"", "This video has no policy key."}, {"\"guid\": \"v6001\"", "This video has no video id."}};
        for (String[] part : missing) {
            // Keeps the key and blanks its value: the text before the colon is kept, so "\"guid\":
            // \"v6001\"" becomes "\"guid\": \"\"".
            api.edit("posts.json", json -> json.replace(part[0], part[0].substring(0, part[0].indexOf(':')) + ": \"\""));
            VideoFragment failing = (VideoFragment) open(activity, 6001);
            assertEquals(part[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The failing player reports the error and does not start playback.
            assertFalse(failing.videoView.isPlaying());
            // Restores the field so that the next pass lacks only its own part.
            api.edit("posts.json", json -> json.replace(part[0].substring(0, part[0].indexOf(':')) + ": \"\"", part[0]));
        }
    }
}
