/*
 * Shows one post in a WebView with a banner ad underneath. loadArticle uses the post's webLink, or
 * else builds an API URL from postId, and loads it with ApiClient's default headers. Each finished
 * page gets the stored text size applied through a JavaScript setSize call, and a local broadcast
 * receiver does the same when the size changes. The WebViewClient keeps the article, comment
 * posting and Disqus login pages inside the WebView, hands app deep links to UrlHandler, and sends
 * other links to an external app once a page has loaded. The flags loginInProgress, commentPosted
 * and pageLoaded steer that routing, and every loadArticle resets them.
 */
package com.pelnenia.pelnenia.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavonix.ui.UiUtils;
import com.crashlytics.android.Crashlytics;
import com.pelnenia.pelnenia.api.ApiClient;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.fragments.base.BaseArticleFragment;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.UrlHandler;
import com.pelnenia.pelnenia.views.FullscreenHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WebFragment extends BaseArticleFragment {

    /**
     * Set by ArticlePagerFragment's adapter before the fragment is added. While it is null,
     * loadArticle, trackView and loadAd do nothing.
     */
    public Post article;
    /**
     * The URL actually requested. shouldOverrideUrlLoading compares it to keep the article in the
     * WebView, and getApiRequests reports it.
     */
    String url;

    // Views
    WebView webView;
    private PublisherAdView adView;

    // State
    private boolean loginInProgress = false;
    /**
     * Set when the comment form is posted; the next navigation then reloads the article.
     */
    private boolean commentPosted = false;
    /**
     * False until a page finishes loading. Until then, navigations that reach the final checks
     * stay in the WebView instead of going to an external app.
     */
    private boolean pageLoaded = false;

    public WebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_web, null);

        webView = (WebView) view.findViewById(R.id.article_web);
        webView.setWebViewClient(webViewClient);
        // The helper gets the normal content layout and the container meant for fullscreen video
        // from this same view.
        webView.setWebChromeClient(createVideoLayoutHelper(view));

        // JavaScript is required because text size is applied by calling the page's setSize
        // function.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The per-WebView third-party cookie setting exists only from Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Load Content
        loadArticle();

        // Setup ad view
        final RelativeLayout webAdView = (RelativeLayout) view.findViewById(R.id.web_ad_view);
        // Hidden until an ad arrives; the listener below shows it on load and hides it again on
        // failure.
        webAdView.setVisibility(View.GONE);

        adView = new PublisherAdView(getContext());
        adView.setAdSizes(AdSize.BANNER);

        // A resource boolean picks the tablet or phone ad unit.
        if (getResources().getBoolean(R.bool.isTablet)) {
            adView.setAdUnitId(getString(R.string.google_ads_tablet));
        } else {
            adView.setAdUnitId(getString(R.string.google_ads));
        }

        adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webAdView.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                webAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                webAdView.setVisibility(View.GONE);
            }
        });

        loadAd();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes to the local text-size broadcast, which triggers updateTextSize.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(textSizeReceiver, new IntentFilter("ArticleTextSizeChangedNotification"));

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Update current fragment on parent
        ((ArticlePagerFragment) getParentFragment()).currentFragment = this;

        // Update Menu
        if (article != null && article.permalink != null && !article.permalink.isEmpty()) {
            // The share item appears only when there is a permalink, because shareArticle appends
            // it to the shared text.
            inflater.inflate(R.menu.menu_share, menu);
            menu.findItem(R.id.menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Each time this page's menu is built, it is recorded as an article view.
        trackView();

        // Call Super
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The receiver is registered before the WebView resumes so that size changes made while paused
     * are not missed.
     */
    @Override
    public void onResume() {
        // Enable Text Size Changed Updates
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(textSizeReceiver, new IntentFilter("ArticleTextSizeChangedNotification"));

        // Resume web view
        webView.onResume();

        // Parent
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause web view
        webView.onPause();

        // Unregistering on pause means the page ignores text-size broadcasts while it is not in
        // front.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(textSizeReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop Web View loading
        webView.stopLoading();
    }

    @Override
    public void onDestroy() {
        // adView stays null if the view was never created.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    // Load
    private void loadArticle() {
        if (article == null) {
            return;
        }

        // Setup article URL
        url = null;
        if (article.webLink != null && !article.webLink.isEmpty()) {
            url = article.webLink;
        }

        // A webLink takes priority. Otherwise a post id builds an API path: with postId 42 the URL
        // becomes api_url + "post/42/".
        if (url == null && article.postId != 0) {
            url = getString(R.string.api_url) + "post/" + article.postId + "/";
        }

        // Reset state
        loginInProgress = false;
        // The flags are cleared so that routing for the new load does not reuse login, comment or
        // load state from the previous page.
        commentPosted = false;
        pageLoaded = false;

        // Load URL
        webView.loadUrl(url, ApiClient.defaultHeaders());
    }

    // Tracking
    private void trackView() {
        if (article == null) {
            return;
        }

        AnalyticsTracker.trackArticleScreen("Article", article);
    }

    // Web View Client
    private WebViewClient webViewClient = new WebViewClient() {
        // Returning false keeps the navigation in the WebView and returning true blocks it. The
        // checks run in order, so an earlier match wins.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ignore light box URLs
            List<String> lightboxURLS = Arrays.asList("disqus.com/next/login-success",
                    "disqus.com/_ax/google/complete",
                    "disqus.com/_ax/twitter/complete",
                    "disqus.com/_ax/facebook/complete");

            // Login-completion pages are matched by prefix under both schemes and load normally;
            // onPageFinished then schedules the reload.
            for (String item : lightboxURLS) {
                String urlComponent = "http://" + item;
                String urlsecureComponent = "https://" + item;
                if (url.startsWith(urlComponent) || url.startsWith(urlsecureComponent)) {
                    return false;
                }
            }
            // If Comment Posted, Update Article Load
            if (commentPosted) {
                loadArticle();
                return true;
            }

            if (url.endsWith("wp-comments-post.php")) {
                commentPosted = true;
                return false;
            }

            // Article
            if (url.equalsIgnoreCase(WebFragment.this.url)) {
                return false;
            }

            // Handle Deep Links
            if (url.startsWith("pelnenia://")) {
                try {
                    UrlHandler.handleUrl(getActivity().getSupportFragmentManager(), url, getActivity(), null);
                }
                catch (Exception e) {
                    Log.e("WebFragment", "Failed to Get Support Fragment Manager " + getActivity());
                    Crashlytics.log(Log.ERROR, "WebFragment", "Failed to Get Support Fragment Manager " + getActivity());
                    Crashlytics.logException(e);
                }
                return true;
            }
            // Disqus logout, load in web view
            if (url.contains("disqus.com/logout")) {
                return false;
            }

            // Disqus Sign In Status
            if (url.contains("disqus.com/next/login-success")
                    || url.contains("disqus.com/_ax/google/complete")
                    || url.contains("disqus.com/_ax/twitter/complete")
                    || url.contains("disqus.com/_ax/facebook/complete")) {
                return false;
            }

            // Disqus Login
            if (url.contains("disqus.com/next/login")
                    || url.contains("disqus.com/_ax/facebook/begin")
                    || url.contains("disqus.com/_ax/twitter/begin")
                    || url.contains("disqus.com/_ax/google/begin")) {
                loginInProgress = true;
                return false;
            }
            // Handle other links via intents
            if (loginInProgress) {
                return false;
            }

            // Navigation before the first page finishes stays in the WebView.
            if (pageLoaded == false) {
                return false;
            }
            // Open In Browser
            if (isAdded()) {
                try{
                    Uri webpage = Uri.parse(url);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(myIntent);
                }
                catch (Exception e) {
                    Log.e("WebFragment", "Open URL " + url + " Error: " + e.getMessage());
                    Crashlytics.log(Log.ERROR, "WebFragment","Open URL " + url + " Error: " + e.getMessage() );
                    Crashlytics.logException(e);
                }

            }

            // Stop Loading in WebView
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Set after any page finishes, including login pages, which lets later link taps open
            // externally.
            pageLoaded = true;
            // Ignore light box URLs
            List<String> lightboxURLS = Arrays.asList("disqus.com/next/login-success",
                    "disqus.com/_ax/google/complete",
                    "disqus.com/_ax/twitter/complete",
                    "disqus.com/_ax/facebook/complete");

            // When a login-completion page finishes, the article is reloaded after a 1000 ms
            // delay.
            for (String item : lightboxURLS) {
                String urlComponent = "http://" + item;
                String urlsecureComponent = "https://" + item;
                if (url.startsWith(urlComponent) || url.startsWith(urlsecureComponent)) {
                    UiUtils.runDelayed(1000, new UiUtils.UiCallback() {
                        @Override
                        public void run() {
                            reloadAfterLogin();
                        }
                    });
                }
            }

            // Reapplied after every page because a fresh page starts at its own default size.
            updateTextSize();
        }
    };

    /**
     * Injects a call with the stored code, for example "javascript:setSize('XL')". It is called
     * from onPageFinished, the broadcast receiver and the parent's onTextSizeChanged, and the null
     * check covers calls made before the view exists.
     */
    void updateTextSize() {
        if (webView != null) {
            webView.loadUrl(String.format("javascript:setSize('%s')", Preferences.getArticleTextSize()));
        }
    }

    // region BroadcastReceiver

    private BroadcastReceiver textSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTextSize();
        }
    };

    // endregion

    // region Share

    private void shareArticle() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.title);
        // The body is the formatted sharing_other string, filled with the title and sharing_value,
        // with the permalink added at the end.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_other, article.title, getString(R.string.sharing_value)) + article.permalink);
        startActivity(sendIntent);
    }

    // endregion

    // region Ad

    private void loadAd() {
        if (article == null) {
            return;
        }

        // "channel" is always "article". Each other targeting key is added only when its post
        // field is non-null.
        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder()
                .addCustomTargeting("channel", "article");

        if (article.siteUrl != null) {
            adRequestBuilder = adRequestBuilder.addCustomTargeting("site", article.siteUrl);
        }

        if (article.vertical != null) {
            adRequestBuilder = adRequestBuilder.addCustomTargeting("sport", article.vertical);
        }

        if (article.division != null) {
            adRequestBuilder = adRequestBuilder.addCustomTargeting("subcategory", article.division);
        }

        if (article.localMarket != null) {
            adRequestBuilder = adRequestBuilder.addCustomTargeting("market", article.localMarket);
        }

        if (article.topic != null) {
            adRequestBuilder = adRequestBuilder.addCustomTargeting("team", article.topic);
        }

        // Ignore if running tests
        if (!Preferences.isRunningEspresso()) {
            // During Espresso test runs the request is built but never sent.
            adView.loadAd(adRequestBuilder.build());
        }
    }

    // endregion

    //region Login

    private void reloadAfterLogin() {
        // History is cleared before the reload so that goBack cannot step back into the login
        // pages.
        loginInProgress = false;

        // Load new content
        webView.clearHistory();
        loadArticle();
    }

    //endregion

    //region Fullscreen

    private FullscreenHelper createVideoLayoutHelper(View view) {
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) view.findViewById(R.id.videoLayout);

        // Passed to setWebChromeClient in onCreateView. The subclass reacts to nothing when
        // fullscreen changes.
        return new FullscreenHelper(nonVideoLayout, videoLayout) {
            @Override
            public void onFullscreenChanged(boolean isFullscreen) {

            }
        };
    }
    //endregion

    // region Options

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Only present when the menu inflated the share item, which requires a permalink.
            case R.id.menu_share:
                shareArticle();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // endregion

    public boolean goBack() {
        // Steps back through the WebView's history. It returns false when there is none, so the
        // caller can handle back itself.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }


    /**
     * Returns a single map whose "Article URL" holds the requested URL, or a placeholder text when
     * none was set.
     */
    @Override
    public List<HashMap<String, String>> getApiRequests() {
        List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> fields = new HashMap<String, String>();
        if(url != null) {
            fields.put("Article URL", url);
        }
        else {
            fields.put("Article URL", "Unknown Getting Nil Value");
        }
        params.add(fields);
        return params;
    }
}
