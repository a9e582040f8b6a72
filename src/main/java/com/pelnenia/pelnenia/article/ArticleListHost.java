/*
 * Shows a grid of article posts with a right-hand drawer holding a search box and a menu of topics
 * and settings, plus a parallax header, a banner ad and swipe-to-refresh. Callers set mode,
 * selectedTopic, selectedSetting and searchQuery before the view is created, and onCreateView
 * copies them into the side-menu adapter. From then on, the adapter's filterText, selectedSetting
 * and selectedTopic decide which feed loadPage asks WebServiceHelper for. Results come back
 * through callbacks into onArticlesLoaded or handleLoadError, which share two in-flight flags.
 * Drawer events, menu taps and scrolling all go through refreshHeader and setActionBarAlpha, which
 * keep the header image, the title and the action-bar transparency in step.
 */
package com.pelnenia.pelnenia.article;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.ui.UiUtils;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.adapters.ArticleListAdapter;
import com.pelnenia.pelnenia.adapters.LeftMenuAdapter;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the item-click listener for both the article grid and the side-menu list, and
 * onItemClick tells them apart by the parent view. It also receives pull-to-refresh and scroll
 * callbacks.
 */
public class ArticleListHost extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Decides which request loadPage issues, which title and ad channel are used, and whether an
     * empty search box on drawer close falls back to searchQuery (SearchQuery mode only).
     */
    public enum FeedType {Favorites, Trending, Nearby, Topic, Setting, Video, SearchQuery}

    /**
     * These four public fields are read once in onCreateView to seed the side-menu adapter, so
     * they must be assigned before the view is created.
     */
    public Setting selectedSetting;
    public Topic selectedTopic;
    public String searchQuery;
    public FeedType mode = FeedType.Favorites;

    private EditText searchEditText;
    private SwipeRefreshLayout refreshLayout;
    private ArticleListAdapter articleAdapter;
    private View noFavoritesView;
    private ListView sideMenuList;
    private LeftMenuAdapter sideMenuAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    /**
     * Holds the adapter's article list while an opened article or video covers this fragment, so
     * the next onCreateView can put the same posts back into the grid.
     */
    private List<Post> pendingArticles = new ArrayList<Post>();
    /**
     * loadedArticles keeps the latest main-feed result and previousArticles keeps the latest
     * secondary (video) result. onArticlesLoaded merges the two once neither request is pending.
     */
    private List<Post> loadedArticles = new ArrayList<Post>();
    private List<Post> previousArticles = new ArrayList<Post>();
    /**
     * Each flag is true while its request is in flight. The refresh spinner stops only after both
     * are false.
     */
    private boolean loadingMain = false;
    private boolean loadingSecondary = false;
    /**
     * Set when a grid item is opened. onResume reads it once to decide on the rate prompt, then
     * clears it.
     */
    private boolean articleOpened = false;

    private View parallaxView;
    private ImageView headerImage;
    private View parallaxFilterView;
    private View spacerView;
    /**
     * The post whose logo fills the header image. It is cleared whenever the selected topic or
     * setting changes, so a post from the new feed replaces it.
     */
    private Post headerArticle;

    private Button toolbar;
    private TextView titleLabel;
    /**
     * lastTitle stops the same screen name from being tracked twice. onPause nulls it so the
     * screen is tracked again after resuming.
     */
    private String lastTitle;
    /**
     * Remembers the topic and setting the header was last drawn for, so refreshHeader can tell
     * when the feed behind the header has changed.
     */
    private Topic lastTopic;
    private Setting lastSetting;

    /**
     * Scroll offset in pixels used by onScrollChanged. The fade starts at 350 (500 - 150) and is
     * fully opaque from 450 (500 - 50).
     */
    private int scrollThreshold = 500;
    /**
     * -100 is outside the 0–255 alpha range, so the first setActionBarAlpha call after this value
     * is set always reapplies the background.
     */
    private int currentAlpha = -100;
    /**
     * The alpha in effect while the search drawer is closed. Drawer-close paths restore it, and
     * setActionBarAlpha updates it only when searchOpen is false.
     */
    private int savedAlpha = 0;
    private boolean searchOpen = false;
    /**
     * The secondary navigation entry of selectedSetting. When the side menu has this entry
     * selected, updateTitle shows the parent setting's name instead of the entry's own name.
     */
    private Setting defaultSetting;

    /**
     * Set in onCreate and consumed by the first onCreateView. Only the first view built after the
     * fragment is created starts with an empty grid and a spinning refresh indicator.
     */
    private boolean firstLoad = false;

    /**
     * Pages are post counts, not page indexes: currentPage starts at 30 and each loadNextPage adds
     * 30 (30, 60, 90…). canLoadMore in onArticlesLoaded compares list sizes against that count.
     */
    private int pageSize = 30;
    private int currentPage = pageSize;

    private MenuItem favoriteMenuItem;
    private MenuItem favoriteSelectedMenuItem;

    private PublisherAdView adView;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params come from whatever container
        // the fragment manager attaches it to.
        View view = inflater.inflate(R.layout.fragment_article_grid, null);

        // The activity's title button. setActionBarAlpha fades it together with the action-bar
        // background.
        toolbar = ((LeftMenuActivity) getActivity()).navTitleButton;

        headerImage = (ImageView) view.findViewById(R.id.paralax_image_view);
        parallaxView = view.findViewById(R.id.paralax_view);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.menu_layout);

        searchEditText = (EditText) view.findViewById(R.id.right_menu_search);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.article_list_refreshControl);

        view.findViewById(R.id.right_menu_background).setBackgroundColor(ThemeColors.getPrimaryColor());
        view.findViewById(R.id.right_menu_search_background).setBackgroundColor(ThemeColors.getDarkerPrimaryColor());

        setupEmptyState(view);

        refreshLayout.setOnRefreshListener(this);
        // The progress offset (start 150, end 250 px) is set through a zero-delay runDelayed
        // callback rather than inline.
        UiUtils.runDelayed(0, new UiUtils.UiCallback() {
            @Override
            public void run() {
                refreshLayout.setProgressViewOffset(false, 150, 250);
            }
        });

        articleAdapter = new ArticleListAdapter(getActivity(), getActivity().getLayoutInflater(), this);
        // Restores the posts saved when an article was opened, then replaces the list so the same
        // posts are not applied again on a later view creation.
        if (pendingArticles != null) {
            articleAdapter.setArticles(pendingArticles, true);
            pendingArticles = new ArrayList<Post>();
        }

        gridView = (ObservableGridView) view.findViewById(R.id.article_grid);

        gridView.setOnItemClickListener(this);
        gridView.setScrollViewCallbacks(this);

        // A saturation of 0 turns the header image grayscale, and an image alpha of 128 of 255
        // makes it about half transparent. The result sits with parallaxFilterView, whose color
        // updateTitle sets.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        headerImage.setColorFilter(cf);
        headerImage.setImageAlpha(128);

        parallaxFilterView = view.findViewById(R.id.paralax_filter_view);
        // Starts fully transparent (color 0). updateTitle later gives it the topic's display color
        // or the primary theme color.
        parallaxFilterView.setBackgroundColor(0);

        titleLabel = (TextView) view.findViewById(R.id.paralax_title_label);
        titleLabel.setTypeface(FontUtils.getBoldTypeface(getActivity()));

        spacerView = view.findViewById(R.id.paralax_spacer);

        // add a spacer at the beginning to move articles down
        View spacerHeader = view.findViewById(R.id.paralax_spacer_view);
        // A view that already has a parent cannot be added to another one; Android throws an
        // IllegalStateException. The spacer is therefore detached from the inflated layout before
        // it becomes the grid's header.
        ViewGroup parent = (ViewGroup)spacerHeader.getParent();
        parent.removeView(spacerHeader);

        gridView.addHeaderView(spacerHeader);

        gridView.setAdapter(articleAdapter);

        // The header and spacer start hidden. refreshHeader at the end of this method shows them
        // only for a topic or setting feed.
        spacerView.setVisibility(View.GONE);
        parallaxView.setVisibility(View.GONE);

        // Picks one or two columns from the current screen width before any rows are laid out.
        updateColumns();

        sideMenuAdapter = new LeftMenuAdapter(getActivity(), getActivity().getLayoutInflater());
        // The adapter carries the selection state from here on. loadPage, isSearching and
        // updateTitle read the adapter's fields, not the public fields above.
        sideMenuAdapter.section = mode;
        sideMenuAdapter.filterText = searchQuery;

        sideMenuAdapter.settingGroup = selectedSetting;
        // With a setting group, the menu starts on its secondary navigation entry. If there is
        // none, the group itself is selected (the null check below).
        if (selectedSetting != null) {
            defaultSetting = selectedSetting.findSecondaryNav();
            sideMenuAdapter.selectedSetting = defaultSetting;
        }
        if (sideMenuAdapter.selectedSetting == null)
            sideMenuAdapter.selectedSetting = selectedSetting;

        // Loads the menu rows from the adapter's current selection and filter.
        sideMenuAdapter.loadMenu();

        searchEditText.setText(searchQuery);

        sideMenuList = (ListView) view.findViewById(R.id.right_menu_list);
        sideMenuList.setAdapter(sideMenuAdapter);
        sideMenuList.setOnItemClickListener(this);

        // Pressing the keyboard's search action only closes the drawer. The drawer-close listener
        // then compares the text and decides whether to reload.
        searchEditText.setHint(getString(R.string.search_favorites, getString(R.string.app_search_name)));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    closeSearchDrawer();
                    return true;
                }
                return false;
            }
        });

        // Keeps the searchOpen flag, the action-bar alpha, the activity's swipe setting and the
        // search filter in step with the right drawer's state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.open_favorites, R.string.close_favorites) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // searchOpen is set before the alpha change, so the opaque 255 is not stored in
                // savedAlpha and the pre-drawer alpha can be restored on close.
                searchOpen = true;
                setActionBarAlpha(255);
                ((LeftMenuActivity) getActivity()).setSwipeEnabled(true);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Cleared first so setActionBarAlpha treats the restored value as the normal alpha
                // again.
                searchOpen = false;
                setActionBarAlpha(savedAlpha);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                // A reload happens only if the text differs from the current filter, ignoring
                // case. For example, a filter of "Rain" with typed "rain" gives no reload, and a
                // null filter with an empty box gives no reload either.
                boolean refreshArticles = false;
                if (sideMenuAdapter.filterText == null)
                    refreshArticles = !searchEditText.getText().toString().isEmpty();
                else
                    refreshArticles = !sideMenuAdapter.filterText.equalsIgnoreCase(searchEditText.getText().toString());

                sideMenuAdapter.filterText = searchEditText.getText().toString();

                // In SearchQuery mode, clearing the box falls back to the original searchQuery, so
                // this feed never leaves search.
                if (mode == FeedType.SearchQuery && sideMenuAdapter.filterText.isEmpty()) {
                    sideMenuAdapter.filterText = searchQuery;
                    searchEditText.setText(searchQuery);
                }

                sideMenuAdapter.notifyDataSetChanged();

                // The ads are reloaded after the feed reset so the ad targeting in loadAds
                // reflects the new search state.
                if (refreshArticles) {
                    resetFeed();
                    loadAds();
                }

                ((LeftMenuActivity) getActivity()).setSwipeEnabled(false);
                // Redraws the header, because the search state may have switched between the
                // parallax header and the plain bar.
                refreshHeader();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        RelativeLayout adContainer = (RelativeLayout) view.findViewById(R.id.articles_ad_view);
        // Destroys any ad view left from an earlier onCreateView before a fresh one is created for
        // the new layout.
        if (adView != null) {
            adView.destroy();
        }
        adView = new PublisherAdView(getContext());
        adView.setAdSizes(AdSize.BANNER);

        // The isTablet resource boolean picks between the tablet and phone ad unit strings.
        if (getResources().getBoolean(R.bool.isTablet))
            adView.setAdUnitId(getString(R.string.google_ads_tablet));
        else
            adView.setAdUnitId(getString(R.string.google_ads));
        adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        adContainer.addView(adView);
        loadAds();

        // Only on the first view after onCreate: the grid is emptied and the spinner is moved to
        // 0–24 dp and started. The actual load comes from onRefresh in onResume.
        if (firstLoad) {
            articleAdapter.setArticles(null, false);
            refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
            UiUtils.runDelayed(0, new UiUtils.UiCallback() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
            firstLoad = false;
        }

        refreshHeader();

        // Nearby mode also asks the web service for nearby topics whenever the view is created.
        if (mode == FeedType.Nearby)
            WebServiceHelper.getInstance().loadNearbyTopics(false, getActivity(), null);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here, not in onCreateView, so coming back from the back stack (a new view, same
        // fragment) does not show the initial empty spinner again.
        firstLoad = true;

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both favorite items are inflated hidden. updateFavoriteMenu shows at most one of them,
        // depending on the topic's subscription.
        inflater.inflate(R.menu.menu_favorite, menu);
        favoriteMenuItem = menu.findItem(R.id.menu_favorite);
        favoriteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favoriteMenuItem.setVisible(false);

        inflater.inflate(R.menu.menu_favorite_selected, menu);
        favoriteSelectedMenuItem = menu.findItem(R.id.menu_favorite_selected);
        favoriteSelectedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        favoriteSelectedMenuItem.setVisible(false);

        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // mutate() gives each icon its own drawable state, so the color filter does not tint other
        // users of the same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable d = menu.getItem(i).getIcon();
            if (d != null) {
                d.mutate();
                d.setColorFilter(getResources().getColor(R.color.windowTint), PorterDuff.Mode.SRC_ATOP);
            }
        }

        updateFavoriteMenu();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Columns are recomputed at once, and the adapter is notified after a 100 ms delay through
        // a Handler.
        updateColumns();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                articleAdapter.notifyDataSetChanged();
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces the next setActionBarAlpha to repaint the action bar even if the requested alpha
        // equals the value stored before the pause.
        currentAlpha = -100;
        updateTitle();

        // Each resume reloads the menu and re-requests the current page count through onRefresh.
        sideMenuAdapter.loadMenu();
        onRefresh();
        // These local-broadcast receivers are registered here and unregistered in onPause, so they
        // only fire while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(topicsReceiver, new IntentFilter("TopicsUpdatedNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, new IntentFilter("SettingsUpdatedNotification"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newsletterReceiver, new IntentFilter("NewsletterChangedNotification"));

        // The rate prompt can appear only when returning from an opened article. The preference is
        // cleared before the dialog is shown, so it appears once.
        if (articleOpened) {
            if (com.pelnenia.pelnenia.util.Preferences.shouldShowRateAppScreen()) {
                com.pelnenia.pelnenia.util.Preferences.setShowRateAppScreen(false);
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.rate_title)
                        .setMessage(R.string.rate_message)
                        .setPositiveButton(R.string.rate_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Tries the store app's market URI first. If no activity
                                    // handles it (ActivityNotFoundException), it opens the web
                                    // store page with the same package name.
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + getActivity().getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                }
                            }
                        })
                        .setNegativeButton(R.string.rate_cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                com.pelnenia.pelnenia.util.AnalyticsTracker.trackEvent("android-app-review-prompt", null, null, null);
            }
        }
        articleOpened = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newsletterReceiver);

        // Clearing the remembered title makes updateTitle track the screen again on the next
        // resume.
        lastTitle = null;
    }

    @Override
    public void onDestroy() {
        // Releases the banner ad view before the fragment goes away.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * A topics change can alter getSelectedTopics, so both the menu and the feed are reloaded.
     */
    private BroadcastReceiver topicsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sideMenuAdapter.loadMenu();
            onRefresh();
        }
    };

    /**
     * Only the menu and defaultSetting are refreshed here. The feed is not re-requested.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (selectedSetting != null)
                defaultSetting = selectedSetting.findSecondaryNav();

            sideMenuAdapter.loadMenu();
        }
    };

    private BroadcastReceiver newsletterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            articleAdapter.reloadArticles();
        }
    };

    /**
     * Uses two columns when the width in dp is over 700 or the landscape resource is true. For
     * example, 1080 px at density 3 is 360 dp, giving one column unless landscape, and 1600 px at
     * density 2 is 800 dp, giving two.
     */
    public void updateColumns() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        final float screenWidth = size.x;
        final float scale = getResources().getDisplayMetrics().density;

        if ((screenWidth / scale > 700) || getResources().getBoolean(R.bool.landscape))
            gridView.setNumColumns(2);
        else
            gridView.setNumColumns(1);
    }

    /**
     * Chooses the title by priority: search text first, then the selected topic, then the
     * side-menu setting, then the mode's special setting or fixed title. Only the topic and
     * setting cases fill the header label and its filter color.
     */
    private void updateTitle() {
        String label = "";
        if (isSearching()) {
            ((LeftMenuActivity) getActivity()).setNavTitle(sideMenuAdapter.filterText);
            label = "Search";
        } else {
            if (selectedTopic != null) {
                label = selectedTopic.topic;

                ((LeftMenuActivity) getActivity()).setNavTitle(label);
                titleLabel.setText(label);
                titleLabel.setContentDescription(label + " Header");
                parallaxFilterView.setBackgroundColor(selectedTopic.getDisplayColor());
            } else if (sideMenuAdapter.selectedSetting != null) {
                // When the default secondary entry is selected, the parent group's name is shown.
                // This depends on selectedSetting being non-null, which is always the case when
                // defaultSetting was set from it.
                if (sideMenuAdapter.selectedSetting == defaultSetting)
                    label = selectedSetting.name;
                else
                    label = sideMenuAdapter.selectedSetting.name;

                ((LeftMenuActivity) getActivity()).setNavTitle(label);
                titleLabel.setText(label);
                titleLabel.setContentDescription(label + " Header");
                parallaxFilterView.setBackgroundColor(ThemeColors.getPrimaryColor());
            } else {
                Setting special = getSpecialSetting();
                if (special != null)
                    label = special.name;
                else
                    label = getModeTitle();

                ((LeftMenuActivity) getActivity()).setNavTitle(label);
            }
        }

        // Analytics and the adapter's newsletter title change only when the label differs from the
        // last one. Repeated calls with the same feed track once.
        if (lastTitle == null || !lastTitle.equals(label)) {
            lastTitle = label;
            articleAdapter.newsletterTitle = label;

            AnalyticsTracker.trackScreen(label + " Feed");
        }
    }

    /**
     * Sets up the view shown when Favorites mode has no topics. loadPage makes it visible and
     * hides the refresh layout.
     */
    public void setupEmptyState(View view) {
        noFavoritesView = view.findViewById(R.id.articles_no_favorite);

        View tapView = view.findViewById(R.id.articles_no_favorites_tap);
        ImageView searchView = (ImageView) view.findViewById(R.id.articles_search_icon);
        TextView textView = (TextView) view.findViewById(R.id.articles_no_favorite_text);
        TextView tapTextView = (TextView) view.findViewById(R.id.articles_tap_text);
        TextView editFavorites = (TextView) view.findViewById(R.id.articles_edit_favorites_text);
        TextView welcomeView = (TextView) view.findViewById(R.id.articles_welcome);
        Button trendingButton = (Button) view.findViewById(R.id.articles_trending);

        textView.setTypeface(FontUtils.getBoldTypeface(getActivity()));
        tapTextView.setTypeface(FontUtils.getLightTypeface(getActivity()));
        editFavorites.setTypeface(FontUtils.getLightTypeface(getActivity()));
        welcomeView.setTypeface(FontUtils.getLightTypeface(getActivity()));
        trendingButton.setTypeface(FontUtils.getBoldTypeface(getActivity()));

        searchView.setColorFilter(getResources().getColor(R.color.articleBackgroundTint), PorterDuff.Mode.SRC_IN);
        // When the preference reports false, it is set to true and the welcome text plus the
        // trending button are shown; every later view shows the tap hint instead.
        if (!com.pelnenia.pelnenia.util.Preferences.shouldShowWelcomeScreen()) {
            com.pelnenia.pelnenia.util.Preferences.setShowWelcomeScreen(true);

            tapView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);
            trendingButton.setVisibility(View.VISIBLE);
            trendingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LeftMenuActivity) getActivity()).showTrending();
                }
            });
        } else {
            tapView.setVisibility(View.VISIBLE);
            welcomeView.setVisibility(View.GONE);
            trendingButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles three cases: with the drawer open the bar is opaque; a topic or setting feed without
     * search shows the parallax header; anything else hides the header and keeps the bar opaque.
     */
    private void refreshHeader() {
        if (searchOpen) {
            setActionBarAlpha(255);
        } else if ((selectedTopic != null || (mode == FeedType.Setting && sideMenuAdapter.selectedSetting != null)) && !isSearching()) {
            // When the topic or setting changes, the old image and header post are dropped and the
            // bar goes transparent, so the previous feed's logo never sits over the new feed.
            if (lastTopic != selectedTopic || lastSetting != sideMenuAdapter.selectedSetting) {
                lastTopic = selectedTopic;
                lastSetting = sideMenuAdapter.selectedSetting;

                headerImage.setImageDrawable(null);
                headerArticle = null;
                setActionBarAlpha(0);
            }

            // Takes the header post from the adapter. If the grid is still empty, none is found,
            // and the next refreshHeader after onArticlesLoaded tries again.
            if (headerArticle == null) {
                Post lastArticle = articleAdapter.findLastArticle();
                if (lastArticle != null) {
                    headerArticle = lastArticle;
                    ImageLoader.loadLogo(headerArticle, headerImage, getActivity());
                }
            } else if (headerImage.getDrawable() == null) {
                ImageLoader.loadLogo(headerArticle, headerImage, getActivity());
            }
            spacerView.setVisibility(View.VISIBLE);
            parallaxView.setVisibility(View.VISIBLE);
        } else {
            lastTopic = null;
            lastSetting = null;
            setActionBarAlpha(255);

            spacerView.setVisibility(View.GONE);
            parallaxView.setVisibility(View.GONE);
        }

        updateFavoriteMenu();
    }

    /**
     * Returns early until onCreateOptionsMenu has run. Afterwards it shows the selected icon for a
     * subscribed topic and the plain one otherwise, and shows neither while searching or without a
     * topic.
     */
    private void updateFavoriteMenu() {
        if (favoriteMenuItem == null)
            return;

        favoriteMenuItem.setVisible(false);
        favoriteSelectedMenuItem.setVisible(false);

        if (selectedTopic != null) {
            // The null check short-circuits before isSearching, which reads the adapter's
            // filterText.
            if (sideMenuAdapter == null || !isSearching()) {
                if (selectedTopic.subscription)
                    favoriteSelectedMenuItem.setVisible(true);
                else
                    favoriteMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Skips the work when the alpha is unchanged. Otherwise it applies one primary-color drawable
     * with that alpha to both the main and stacked action-bar backgrounds, and scales the title
     * button's alpha to 0–1 (128 gives about 0.50).
     */
    private void setActionBarAlpha(int alpha) {
        if (currentAlpha != alpha) {
            currentAlpha = alpha;
            if (!searchOpen)
                savedAlpha = currentAlpha;

            if (getActivity() != null) {
                ActionBar actionBar = getActivity().getActionBar();
                if (actionBar != null) {
                    ColorDrawable cd = new ColorDrawable(ThemeColors.getPrimaryColor());
                    cd.setAlpha(alpha);
                    actionBar.setBackgroundDrawable(cd);
                    actionBar.setStackedBackgroundDrawable(cd);

                    toolbar.setAlpha(alpha / 255.0f);
                }
            }
        }
    }

    /**
     * Clears every stored list and empties the grid, starts the spinner on a later UI pass, and
     * requests the first page of 30 posts. It then redraws the header and title for the new
     * selection.
     */
    private void resetFeed() {
        pendingArticles.clear();
        loadedArticles.clear();
        previousArticles.clear();

        articleAdapter.setArticles(null, false);

        UiUtils.runDelayed(0, new UiUtils.UiCallback() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        loadPage(pageSize);

        refreshHeader();
        updateTitle();
    }

    /**
     * Asks for 30 more posts than the current count, for example 30 to 60. onArticlesLoaded
     * replaces the stored list with the result rather than appending to it.
     */
    public void loadNextPage() {
        loadPage(currentPage + pageSize);
    }

    /**
     * Records the requested count first, so onRefresh and getApiRequests reuse it. Both flags are
     * reset before one of the two listeners is chosen below.
     */
    private void loadPage(final int page) {
        currentPage = page;

        refreshLayout.setEnabled(true);
        refreshLayout.setVisibility(View.VISIBLE);
        noFavoritesView.setVisibility(View.GONE);

        loadingMain = false;
        loadingSecondary = false;

        // The main listener passes secondary=false, and videoListener below passes true. That tag
        // decides which list and which in-flight flag each result or error updates.
        final WebServiceHelper.ListCallback listener = new WebServiceHelper.ListCallback() {
            @Override
            public void onResult(List<Post> posts) {
                onArticlesLoaded(posts, page, false);
            }

            @Override
            public void onResult(boolean timeout) {
                handleLoadError(timeout, false, false, false);
            }

            @Override
            public void onNoData() {
                handleLoadError(false, true, false, false);
            }
        };

        final WebServiceHelper.ListCallback videoListener = new WebServiceHelper.ListCallback() {
            @Override
            public void onResult(List<Post> posts) {
                onArticlesLoaded(posts, page, true);
            }

            @Override
            public void onResult(boolean timeout) {
                handleLoadError(timeout, false, false, true);
            }

            @Override
            public void onNoData() {
                handleLoadError(false, true, false, true);
            }
        };

        WebServiceHelper webserviceHelper = WebServiceHelper.getInstance();
        // While needsReload is set, no request is made. The refresh layout is hidden and a
        // migration progress dialog is shown once; a later loadPage without needsReload dismisses
        // it.
        if (webserviceHelper.needsReload) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.INVISIBLE);

            if (progressDialog == null)
                progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.global_migrating_favorites));
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (isSearching()) {
                // Each flag is set before its request starts, so the callback clears the matching
                // one. The other flag stays false, so one result is enough to finish.
                loadingSecondary = mode == FeedType.Video;
                // Video mode searches the video feed.
                if (mode != FeedType.Video) {
                    loadingMain = true;
                    WebServiceHelper.getInstance().loadArticlesByQuery(page, sideMenuAdapter.filterText, listener);
                } else {
                    WebServiceHelper.getInstance().loadArticlesQuery(page, sideMenuAdapter.filterText, videoListener);
                }
            } else if (mode == FeedType.Setting && sideMenuAdapter.selectedSetting != null) {
                loadingMain = true;
                WebServiceHelper.getInstance().loadSettingArticles(page, sideMenuAdapter.selectedSetting, listener);
            } else if (mode == FeedType.Favorites && getSelectedTopics().size() <= 0) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
                refreshLayout.setVisibility(View.INVISIBLE);

                noFavoritesView.setVisibility(View.VISIBLE);
            } else {
                loadingSecondary = mode == FeedType.Video;

                if (mode != FeedType.Video) {
                    loadingMain = true;
                    WebServiceHelper.getInstance().loadTopicArticles(page, getSelectedTopics(), listener);
                } else {
                    WebServiceHelper.getInstance().loadVideoArticles(page, getSelectedTopics(), videoListener);
                }
            }
        }
    }

    /**
     * Picks the error dialog: too many favorites takes priority over timeout, and anything else
     * gets the generic refresh error. It then clears the flag for the failed request and stops the
     * spinner only when neither request is pending.
     */
    private void handleLoadError(boolean timeout, boolean tooManyTopics, boolean silent, boolean secondary) {
        if (!silent) {
            if (tooManyTopics)
                AppDelegate.showErrorDialog(R.string.articles_to_many_favorites_title, R.string.articles_to_many_favorites_message, getActivity());
            else if (timeout)
                AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
            else
                AppDelegate.showErrorDialog(R.string.articles_refresh_error_title, R.string.articles_refresh_error_message, getActivity());
        }

        if (secondary)
            loadingSecondary = false;
        else
            loadingMain = false;

        if (!loadingMain && !loadingSecondary)
            refreshLayout.setRefreshing(false);
    }

    private void onArticlesLoaded(List<Post> articles, int page, boolean secondary) {
        // A Favorites or Nearby result that arrives when no topics are selected and no search is
        // active is dropped, and the grid is emptied.
        boolean validRequest = isSearching() || (mode != FeedType.Nearby && mode != FeedType.Favorites) || getSelectedTopics().size() != 0;
        if (!validRequest) {
            articleAdapter.setArticles(null, false);
            refreshLayout.setRefreshing(false);
            return;
        }

        if (secondary) {
            loadingSecondary = false;
            previousArticles = articles;
        } else {
            loadingMain = false;
            loadedArticles = articles;
        }

        // The larger of the two lists is compared with the requested count. For example, with page
        // 30, a main result of 30 posts and an empty video list, 30 == 30 allows more; a main
        // result of 12 does not.
        boolean canLoadMore = loadedArticles.size() >= previousArticles.size() ?
                (loadedArticles.size() == page && page > 0) : (previousArticles.size() == page && page > 0);

        if (!loadingMain && !loadingSecondary) {
            // The merge runs only after both pending flags are clear, so a half-finished pair of
            // requests never reaches the grid.
            articles = Post.mergeFeeds(loadedArticles, previousArticles, page, canLoadMore);

            articleAdapter.setArticles(articles, canLoadMore);
            refreshLayout.setRefreshing(false);

            refreshHeader();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // A click from any view other than the article grid or list view is treated as a side-menu
        // row.
        if (parent != listView && parent != gridView) {
            SectionedAdapter.RowInfo rowInfo = sideMenuAdapter.getRowInfo(position);
            // row type 2 opens the favorites editor
            if (rowInfo.type == 2) {
                // The has3Sections resource picks which browse fragment opens in edit mode. Both
                // branches hide the keyboard first.
                if (getResources().getBoolean(R.bool.has3Sections)) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    BrowseSectionsFragment fragment = new BrowseSectionsFragment();
                    fragment.mode = BrowseTopicsFragment.Mode.Edit;
                    replaceFragment(fragment, "Section");
                } else {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                    BrowseTopicsFragment fragment = new BrowseTopicsFragment();
                    fragment.mode = BrowseTopicsFragment.Mode.Edit;
                    replaceFragment(fragment, "Section");
                }
            } else {
                Object item = sideMenuAdapter.getItem(position);
                if (item instanceof Setting) {
                    Setting setting = (Setting) item;
                    // The topic is cleared even when no reload follows. The feed reloads only if
                    // search text is present or a different setting was picked.
                    selectedTopic = null;

                    if (!searchEditText.getText().toString().isEmpty() || sideMenuAdapter.selectedSetting != setting) {
                        searchEditText.setText("");
                        sideMenuAdapter.filterText = null;
                        sideMenuAdapter.selectedSetting = setting;

                        sideMenuAdapter.selectedTopic = null;

                        resetFeed();
                        closeSearchDrawer();
                    }
                } else {
                    // row type 1 holds a topic
                    if (rowInfo.type == 1) {
                        Topic topic = (Topic)item;
                        selectedTopic = topic;

                        // Picking the topic that is already selected, with an empty search box,
                        // only closes nothing and reloads nothing.
                        if (!searchEditText.getText().toString().isEmpty() || sideMenuAdapter.selectedTopic != topic) {
                            searchEditText.setText("");
                            sideMenuAdapter.filterText = null;
                            sideMenuAdapter.selectedSetting = null;

                            sideMenuAdapter.selectedTopic = topic;

                            resetFeed();
                            closeSearchDrawer();
                        }
                    } else {
                        // Any other row clears both topic and setting, which sends loadPage back
                        // to the mode's own feed.
                        selectedTopic = null;

                        if (!searchEditText.getText().toString().isEmpty() || sideMenuAdapter.selectedTopic != null) {
                            searchEditText.setText("");
                            sideMenuAdapter.filterText = null;
                            sideMenuAdapter.selectedTopic = null;

                            sideMenuAdapter.selectedSetting = null;

                            resetFeed();
                            closeSearchDrawer();
                        }
                    }
                }
            }
        } else if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // The spacer header takes one full row. With two columns it uses positions 0 and 1, so
            // the position is shifted. For example, with two columns a tap on the first post gives
            // 2, then 1, then adapter item 0; with one column it gives 1, then item 0.
            if (gridView.getNumColumns() == 2)
                position -= 1;

            if (position > 0) {
                // Saves the current posts so onCreateView can restore them after returning.
                pendingArticles = articleAdapter.articles;
                Post article = (Post) articleAdapter.getItem(position - 1);
                articleOpened = true;

                // Videos open alone. Other posts open in a pager over the adapter's non-video
                // posts, starting at this post's index in that list.
                if (article.isVideo) {
                    VideoFragment fragment = new VideoFragment();
                    fragment.article = article;

                    replaceFragment(fragment, "Videos");
                } else {
                    ArticlePagerFragment fragment = new ArticlePagerFragment();
                    fragment.articles = articleAdapter.nonVideoArticles;
                    fragment.currentPage = articleAdapter.nonVideoArticles.indexOf(article);

                    replaceFragment(fragment, "Articles");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_favorite:
            case R.id.menu_favorite_selected: {
                // Toggles the topic's subscription, then refreshHeader swaps the visible favorite
                // icon through updateFavoriteMenu.
                if (selectedTopic != null) {
                    selectedTopic.toggleSubscription();
                    refreshHeader();
                }
                return true;
            }
            case android.R.id.home: {
                // Hides the keyboard before letting the base class handle the home button.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                return super.onOptionsItemSelected(item);
            }
            case R.id.menu_search:
                // Works like the drawer listener when toggling by hand: searchOpen is changed
                // before setActionBarAlpha, so the stored normal alpha is not overwritten by 255.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    ((LeftMenuActivity) getActivity()).setSwipeEnabled(false);

                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    searchOpen = false;
                    setActionBarAlpha(savedAlpha);
                } else {
                    ((LeftMenuActivity) getActivity()).setSwipeEnabled(true);

                    drawerLayout.openDrawer(Gravity.RIGHT);
                    searchOpen = true;
                    setActionBarAlpha(255);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Reloads the current count, never less than one page. After two loadNextPage calls (90),
        // a pull-to-refresh asks for 90 again.
        if (currentPage < pageSize)
            currentPage = pageSize;

        loadPage(currentPage);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The header moves at half the scroll speed using integer division. For example, a scrollY
        // of 200 moves it up 100 px.
        ViewCompat.setTranslationY(parallaxView, -scrollY / 2);
        int alpha = 255;

        if (!searchOpen) {
            // fade the action bar in over the last 100px before the header scrolls away
            if (spacerView.getVisibility() == View.VISIBLE && scrollY < (scrollThreshold - 50)) {
                alpha = 0;

                // With a threshold of 500, scrollY 400 gives 400 - 350 = 50, so the alpha is 50 /
                // 100 × 255, which is 127. Below 350 the alpha is 0, and from 450 it is 255.
                if (scrollY > (scrollThreshold - 100 - 50)) {
                    double relativeAlpha = scrollY - (scrollThreshold - 100 - 50);
                    if (relativeAlpha > 100)
                        relativeAlpha = 100;
                    alpha = (int) ((relativeAlpha / 100) * 255);
                }
            }
        }

        setActionBarAlpha(alpha);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * A selected topic is wrapped in a new one-item list. Otherwise the adapter's own topics list
     * is returned, not a copy made here.
     */
    private List<Topic> getSelectedTopics() {
        if (selectedTopic != null) {
            List<Topic> topics = new ArrayList<Topic>();
            topics.add(selectedTopic);
            return topics;
        } else {
            return sideMenuAdapter.topics;
        }
    }

    /**
     * Builds the Favorites, Trending, Nearby or Video setting from its key. Topic, Setting and
     * SearchQuery modes return null, and updateTitle then falls back to getModeTitle.
     */
    private Setting getSpecialSetting() {
        if (mode == FeedType.Favorites)
            return Setting.buildWhere(Setting.getFavoritesKey());

        if (mode == FeedType.Trending)
            return Setting.buildWhere(Setting.getTrendingKey());

        if (mode == FeedType.Nearby)
            return Setting.buildWhere(Setting.getNearbyKey());

        if (mode == FeedType.Video)
            return Setting.buildWhere(Setting.getVideoKey());

        return null;
    }

    /**
     * Returns an empty title for modes that have no fixed menu string.
     */
    private String getModeTitle() {
        if (mode == FeedType.Favorites)
            return getString(R.string.left_menu_favorites);

        if (mode == FeedType.Trending)
            return getString(R.string.left_menu_trending);

        if (mode == FeedType.Nearby)
            return getString(R.string.left_menu_nearby);

        if (mode == FeedType.Video)
            return getString(R.string.left_menu_video);

        return "";
    }

    /**
     * Each entry is a single-key map from a label to a URL built for currentPage, and null URLs
     * are skipped. While searching, the query URL is always added; the second query URL is added
     * only outside Video mode.
     */
    @Override
    public List<HashMap<String, String>> getApiRequests() {
        List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();

        if (isSearching()) {
            String url = WebServiceHelper.getInstance().buildQueryArticlesUrl(currentPage, sideMenuAdapter.filterText);
            if (url != null) {
                HashMap<String, String> temp = new HashMap<String, String>();
                temp.put("Articles Video Query URL", url);
                params.add(temp);
            }

            if (mode != FeedType.Video) {
                url = WebServiceHelper.getInstance().buildQueryUrl(currentPage, sideMenuAdapter.filterText);
                if (url != null) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put("Articles Query URL", url);
                    params.add(temp);
                }
            }
        } else if (mode == FeedType.Setting && sideMenuAdapter.selectedSetting != null) {
            String url = WebServiceHelper.getInstance().buildSettingUrl(currentPage, sideMenuAdapter.selectedSetting);
            if (url != null) {
                HashMap<String, String> temp = new HashMap<String, String>();
                temp.put("Articles Settings URL", url);
                params.add(temp);
            }
        } else {
            // The condition matches loadPage: Favorites with no topics gets no feed URL.
            if (mode != FeedType.Favorites || getSelectedTopics().size() > 0) {
                if (mode == FeedType.Video) {
                    String url = WebServiceHelper.getInstance().buildArticlesUrl(currentPage, getSelectedTopics());
                    if (url != null) {
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("Articles Video Topics URL", url);
                        params.add(temp);
                    }
                } else {
                    String url = WebServiceHelper.getInstance().buildTopicsArticleUrl(currentPage, getSelectedTopics());
                    if (url != null) {
                        HashMap<String, String> temp = new HashMap<String, String>();
                        temp.put("Articles Topics URL", url);
                        params.add(temp);
                    }
                }
            }
        }

        // Nearby and Trending also add their topic-list URL, whatever search or setting state
        // applies above.
        if (mode == FeedType.Nearby) {
            String url = WebServiceHelper.getInstance().getNearbyUrlWithLocation();
            if (url != null) {
                HashMap<String, String> temp = new HashMap<String, String>();
                temp.put("Nearby Topics URL", url);
                params.add(temp);
            }
        }

        if (mode == FeedType.Trending) {
            String url = WebServiceHelper.getInstance().getTrendingUrl();
            if (url != null) {
                HashMap<String, String> temp = new HashMap<String, String>();
                temp.put("Trending Topics URL", url);
                params.add(temp);
            }
        }

        return params;
    }

    /**
     * A null or empty filter both count as not searching.
     */
    private boolean isSearching() {
        return sideMenuAdapter.filterText != null && !sideMenuAdapter.filterText.isEmpty();
    }

    /**
     * Closing the drawer here triggers the listener's onDrawerClosed, which compares the text and
     * may reload. refreshHeader runs now so the bar's alpha leaves the drawer-open state straight
     * away.
     */
    private void closeSearchDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        searchOpen = false;

        refreshHeader();
    }

    private void loadAds() {
        if (adView == null)
            return;

        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // The targeting channel follows a fixed priority: search, then a selected topic, then the
        // Favorites, Trending and Nearby modes, with "list" for everything else.
        if (isSearching())
            builder.addCustomTargeting("channel", "search");
        else if (selectedTopic != null)
            builder.addCustomTargeting("channel", "list");
        else if (mode == FeedType.Favorites)
            builder.addCustomTargeting("channel", "favorites");
        else if (mode == FeedType.Trending)
            builder.addCustomTargeting("channel", "trending");
        else if (mode == FeedType.Nearby)
            builder.addCustomTargeting("channel", "nearby");
        else
            builder.addCustomTargeting("channel", "list");

        PublisherAdRequest adRequest = builder.build();
        // The ad request is built every time but is sent only when Preferences.isRunningEspresso()
        // reports false.
        if (!Preferences.isRunningEspresso())
            adView.loadAd(adRequest);
    }
}
