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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArticlePagerTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    static Post post(int id, String title, String webLink, String permalink) {
        Post post = new Post();
        post.postId = id;
        post.title = title;
        post.webLink = webLink;
        post.permalink = permalink;
        return post;
    }

    /** Opens the pager over the current screen, as a tapped article is. */
    static ArticlePagerFragment open(LeftMenuActivity activity, int page, Post... posts) {
        ArticlePagerFragment pager = new ArticlePagerFragment();
        pager.articles = Arrays.asList(posts);
        pager.currentPage = page;
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, pager, "Articles").addToBackStack(null).commit();
        shown(activity);
        return pager;
    }

    static WebFragment page(ArticlePagerFragment pager, Post post) {
        shown((LeftMenuActivity) pager.getActivity());
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof WebFragment && ((WebFragment) fragment).article == post) {
                return (WebFragment) fragment;
            }
        }
        throw new AssertionError("no page for " + post.title);
    }

    static WebView web(WebFragment page) {
        return page.getView().findViewById(R.id.article_web);
    }

    private final Post linked = post(0, "Linked", "http://127.0.0.1:18470/story/1/", "http://127.0.0.1:18470/story/1/");
    private final Post hosted = post(5003, "Bears name a new offensive coordinator", null, null);

    @Test
    public void thePagerShowsTheChosenPostAndSwipesToTheOthers() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 1, linked, hosted);
        ViewPager view = pager.getView().findViewById(R.id.article_pager);
        assertEquals(1, view.getCurrentItem());
        WebView hostedWeb = web(page(pager, hosted));
        assertEquals("http://127.0.0.1:18470/api/post/5003/", shadowOf(hostedWeb).getLastLoadedUrl());
        assertEquals("pelnenia-android", shadowOf(hostedWeb).getLastAdditionalHttpHeaders().get("x-api-key"));

        view.setCurrentItem(0);
        assertEquals("http://127.0.0.1:18470/story/1/", shadowOf(web(page(pager, linked))).getLastLoadedUrl());
    }

    @Test
    public void theTextSizeButtonCyclesAndEveryOpenPageFollows() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 0, linked, hosted);
        String[] sizes = {"L", "XL", "S", "M"};
        for (String size : sizes) {
            pager.onOptionsItemSelected(new RoboMenuItem(R.id.menu_text_size));
            assertEquals(size, Preferences.getArticleTextSize());
            assertEquals("javascript:setSize('" + size + "')", shadowOf(web(page(pager, linked))).getLastLoadedUrl());
            assertEquals("javascript:setSize('" + size + "')", shadowOf(web(page(pager, hosted))).getLastLoadedUrl());
        }
    }

    @Test
    public void shareIsOfferedOnlyWithAShareUrlAndSendsTitleAndUrl() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 0, linked, hosted);
        RoboMenu withUrl = new RoboMenu(activity);
        page(pager, linked).onCreateOptionsMenu(withUrl, activity.getMenuInflater());
        assertNotNull(withUrl.findItem(R.id.menu_share));
        RoboMenu withoutUrl = new RoboMenu(activity);
        page(pager, hosted).onCreateOptionsMenu(withoutUrl, activity.getMenuInflater());
        assertNull(withoutUrl.findItem(R.id.menu_share));

        page(pager, linked).onOptionsItemSelected(withUrl.findItem(R.id.menu_share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Linked", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Linked, shared from PelneNia: http://127.0.0.1:18470/story/1/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backGoesBackInThePageFirstThenLeavesThePager() {
        LeftMenuActivity activity = Screens.launch();
        Fragment below = shown(activity);
        ArticlePagerFragment pager = open(activity, 0, linked);
        WebView web = web(page(pager, linked));
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:18470/story/1/");
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:18470/story/2/");
        page(pager, linked).onCreateOptionsMenu(new RoboMenu(activity), activity.getMenuInflater());

        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(pager, shown(activity));
        activity.onBackPressed();
        assertSame(below, shown(activity));
    }

    @Test
    public void linksStayInThePageGoThroughTheAppOrOpenOutside() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 0, linked);
        WebView web = web(page(pager, linked));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/story/1/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://disqus.com/next/login/?forum=pelnenia"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/before-load"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.onPageFinished(web, "http://127.0.0.1:18470/story/1/");
        // After the page loaded, a login in progress keeps its pages in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/login-step"));
    }

    @Test
    public void afterLoadingOtherLinksOpenOutsideAndAppLinksOpenInTheApp() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 0, linked);
        WebView web = web(page(pager, linked));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://127.0.0.1:18470/story/1/");

        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/other"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/other", outside.getDataString());

        // A posted comment reloads the article at the next navigation.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/wp-comments-post.php"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18470/story/1/#comments"));
        assertEquals("http://127.0.0.1:18470/story/1/", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "pelnenia://tagsearch/bears"));
        ArticleListHost search = (ArticleListHost) shown(activity);
        assertEquals(ArticleListHost.FeedType.SearchQuery, search.mode);
        assertEquals("bears", search.searchQuery);
    }

    @Test
    public void aWebVideoGoingFullscreenSwapsInTheFullscreenContainer() {
        LeftMenuActivity activity = Screens.launch();
        ArticlePagerFragment pager = open(activity, 0, linked);
        WebFragment page = page(pager, linked);
        WebChromeClient chrome = shadowOf(web(page)).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup fullscreen = page.getView().findViewById(R.id.videoLayout);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertSame(video, fullscreen.getChildAt(0));
        assertEquals(View.GONE, page.getView().findViewById(R.id.nonVideoLayout).getVisibility());

        chrome.onHideCustomView();
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(0, fullscreen.getChildCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void aVideoIsLookedUpAndStartedOrItsMissingPartIsReported() {
        LeftMenuActivity activity = Screens.launch();
        Post video = post(6001, "Highlights", null, null);
        video.isVideo = true;
        video.accountId = "1000000000001";
        video.policyKey = "BCpk-stand-in";
        video.guid = "v6001";
        VideoFragment player = new VideoFragment();
        player.article = video;
        Screens.show(activity, player);
        ApiStandIn.await(() -> player.videoView.isPlaying());
        assertEquals("v6001", player.videoView.getList().get(0).getId());

        String[][] missing = {{"accountId", "This video has no account id."}, {"policyKey", "This video has no policy key."}, {"guid", "This video has no video id."}};
        for (String[] part : missing) {
            Post broken = post(6001, "Highlights", null, null);
            broken.accountId = part[0].equals("accountId") ? null : "1000000000001";
            broken.policyKey = part[0].equals("policyKey") ? "" : "BCpk-stand-in";
            broken.guid = part[0].equals("guid") ? null : "v6001";
            VideoFragment failing = new VideoFragment();
            failing.article = broken;
            Screens.show(activity, failing);
            assertEquals(part[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(failing.videoView.isPlaying());
        }
    }
}
