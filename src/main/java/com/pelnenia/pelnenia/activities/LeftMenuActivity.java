/*
 * Hosts the app's single-activity shell: a slide-out left menu beside a fragment container that
 * shows article lists, browse screens, articles, videos and settings. onCreate styles the action
 * bar, applies the welcome flag, then builds the menu and picks the root fragment, and only after
 * that routes the launch intent. Later intents arrive through onNewIntent. Menu taps, the
 * show/open methods and incoming intents all swap fragments in the same container, either as a new
 * root with the back stack cleared or pushed on the back stack. The back stack depth then decides
 * whether the home icon opens the menu or goes back.
 */
package com.pelnenia.pelnenia.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.ui.UiUtils;
import com.quavonix.menu.SlideMenu;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.article.VideoFragment;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.fragments.base.BaseArticleFragment;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.settings.SettingsFragment;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.MigrationHelper;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.pelnenia.pelnenia.util.UrlHandler;
import com.pelnenia.pelnenia.widget.WidgetArticles;
import com.google.gson.internal.LinkedTreeMap;
import com.noticesoftware.PelneNia.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the menu list, so onItemClick receives taps on both
 * the dynamic Setting rows and the static Settings row.
 */
public class LeftMenuActivity extends FragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Non-null only while the migration dialog is on screen; onResume creates it, and either
     * migrationReceiver or onResume dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Public so hosted fragments can reach the title; setNavTitle and setNavTitleRes are the
     * normal way to change it.
     */
    public Button navTitleButton;
    /**
     * Assigned in setupMenu during onCreate; setSwipeEnabled, dispatchTouchEvent, onBackPressed
     * and the show methods all dereference it, so they rely on onCreate having finished.
     */
    private SlideMenu slideMenu;

    /**
     * Registered only between onResume and onPause, so settings changes broadcast while the
     * activity is paused don't rebuild the menu until something else triggers a rebuild.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadMenuItems();
        }
    };
    /**
     * Dismisses the migration dialog when the migration broadcast arrives; the null check makes a
     * second broadcast, or one after onResume already dismissed it, a no-op.
     */
    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    };
    /**
     * Two sections, built by reloadMenuItems: section 0 holds one row per main-navigation Setting,
     * and section 1 holds the single static Settings row.
     */
    private SectionedAdapter<MenuCellHolder> menuAdapter = new SectionedAdapter<MenuCellHolder>() {

        @Override
        public View createView(int section, int row, View convertView) {
            // Always inflates a new cell and never reuses convertView; createHolder then wires the
            // new view.
            return getLayoutInflater().inflate(R.layout.cell_left_menu, null);
        }

        @Override
        public MenuCellHolder createHolder(int section, int row, View cellView) {
            MenuCellHolder holder = new MenuCellHolder();
            holder.icon = (ImageView) cellView.findViewById(R.id.cell_left_menu_icon);
            holder.title = (TextView) cellView.findViewById(R.id.cell_left_menu_title);

            // Tints every icon, including remotely loaded setting logos, with the menu icon
            // colour, so only the logo's shape shows through.
            holder.icon.setColorFilter(getResources().getColor(R.color.leftMenuIcon), PorterDuff.Mode.SRC_IN);

            holder.title.setTypeface(FontUtils.getLightTypeface(LeftMenuActivity.this));
            return holder;
        }

        @Override
        public void bindCell(final int position, final int section, final int cellType, final MenuCellHolder holder, View convertView) {

            // Section 0 rows are Setting objects; the icon is cleared before ImageLoader is asked
            // for the logo so no earlier image stays in the cell.
            if (section == 0) {
                Setting setting = (Setting) getItem(position);
                holder.title.setText(setting.name);
                holder.icon.setImageDrawable(null);
                ImageLoader.loadImage(setting.logo, false, holder.icon, getApplicationContext());
            } else {
                // Section 1 has no backing model; the adapter's cell type picks the content, and
                // fromIndex maps 0 to Settings and anything else to Unknown.
                CellType type = CellType.fromIndex(cellType);

                switch (type) {
                    case Settings:
                        holder.title.setText(R.string.left_menu_settings);
                        holder.icon.setImageResource(R.drawable.settings);
                        break;
                    case Unknown:
                        holder.title.setText("Not Valid Cell");
                        holder.icon.setImageBitmap(null);
                        break;
                }
            }
            // The description is the bound title text plus a suffix, e.g. "Settings Left Menu
            // Cell", so it follows whatever branch set the title.
            convertView.setContentDescription(holder.title.getText() + " Left Menu Cell");
        }

        @Override
        public int getRowCount(int section) {

            // Section 0 uses the size of its list from setSections; every other section reports
            // exactly one row, the static Settings entry.
            if (section == 0) {
                return super.getRowCount(section);
            } else {
                return 1;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppDelegate) getApplication()).refreshAppContent();
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_left_menu);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar bar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(ThemeColors.getPrimaryColor());
        colorDrawable.setAlpha(255);
        // The same primary-colour drawable also backs stacked tabs; refreshActionBarStyle
        // reapplies this pair after every back stack change.
        bar.setBackgroundDrawable(colorDrawable);
        bar.setStackedBackgroundDrawable(colorDrawable);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customTitleView = inflater.inflate(R.layout.activity_nav_bar_title, null);
        bar.setCustomView(customTitleView);
        bar.setDisplayShowCustomEnabled(true);

        navTitleButton = (Button) customTitleView.findViewById(R.id.nav_bar_title);
        navTitleButton.setTypeface(FontUtils.getLightTypeface(this));
        navTitleButton.setTextSize(20);
        navTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title acts like the back button, so it goes through the same
                // article-pager and menu handling in onBackPressed.
                LeftMenuActivity.this.onBackPressed();
            }
        });
        // The title starts hidden until a fragment sets one.
        setNavTitle(null);
        setupDebugTouch(customTitleView.findViewById(R.id.nav_bar_debug_view));
        // Fragment pushes and pops change the back stack depth, which decides between the menu
        // icon and the back arrow, so the icon and style are refreshed on every change.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                updateActionBarIcon();
                refreshActionBarStyle();
            }
        });

        Intent intent = getIntent();
        // Must run before setupMenu, because setupMenu reads the welcome preference that this call
        // may change.
        processWelcomeFlag(intent);
        setupMenu();
        // Runs after setupMenu so that any fragment the intent opens is pushed on top of the root
        // fragment that setupMenu committed first.
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, new IntentFilter("SettingsUpdatedNotification"));
        // The dialog appears only when the migration is flagged pending and legacy data exists;
        // the dialog is created once even if onResume runs repeatedly.
        if (Preferences.isFiveMigrationPending() && new MigrationHelper().hasLegacyData()) {
            if (progressDialog == null)
                progressDialog = ProgressDialog.show(this, null, getString(R.string.restore_loading_favs));
            LocalBroadcastManager.getInstance(this).registerReceiver(migrationReceiver, new IntentFilter("MigrationV5Notification"));
        } else if (progressDialog != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(migrationReceiver);
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are unregistered here even if the migration receiver was never registered
        // during this resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(migrationReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //When rotating, action bar view gets messed up. We fix it up in 100ms.
        UiUtils.runDelayed(100, new UiUtils.UiCallback() {
            @Override
            public void run() {
                // getIdentifier returns 0 when the platform has no such id; the view lookup then
                // yields no view and the null check below skips the styling.
                int actionBarTitleTextResId = getResources().getIdentifier("action_bar_title", "id", "android");
                TextView actionBarTitleTextView = (TextView) findViewById(actionBarTitleTextResId);

                if (actionBarTitleTextView != null) {
                    actionBarTitleTextView.setTypeface(FontUtils.getLightTypeface(LeftMenuActivity.this));
                    actionBarTitleTextView.setTextSize(20);
                }
            }
        });
    }

    /**
     * Covers intents delivered to an already running instance; the welcome flag is not processed
     * here, only the routing in handleIntent.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public void setNavTitle(String title) {
        // A null title makes the button INVISIBLE rather than GONE, so it keeps its space in the
        // custom title layout.
        if (title == null) {
            navTitleButton.setVisibility(View.INVISIBLE);
        } else {
            navTitleButton.setVisibility(View.VISIBLE);
        }
        navTitleButton.setText(title);
    }

    /**
     * Unlike setNavTitle, a resource title always makes the button visible.
     */
    public void setNavTitleRes(int titleRes) {
        navTitleButton.setVisibility(View.VISIBLE);
        navTitleButton.setText(titleRes);
    }

    /**
     * Routes an intent by the first match in a fixed order: widget article tap, then push payload,
     * then a VIEW action with data; an intent with none of these does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION")) {
            AnalyticsTracker.trackEvent("android-widget", "tap-article", null, null);
            // The position indexes the widget's current article list directly; a missing extra
            // falls back to index 0.
            int position = intent.getIntExtra("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION", 0);
            Post post = WidgetArticles.getInstance().getArticles().get(position);

            // Videos open in a VideoFragment and other posts in a one-page ArticlePagerFragment;
            // both are pushed on the back stack so back returns to the previous screen.
            if (post.isVideo) {
                VideoFragment vf = new VideoFragment();
                vf.article = post;

                FragmentManager fm;
                FragmentTransaction trans;

                fm = getSupportFragmentManager();
                trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, vf, "Videos");
                trans.addToBackStack(null);
                // This branch commits with state loss allowed, so the transaction goes through
                // even if the activity state was already saved; the article branch below uses a
                // plain commit.
                trans.commitAllowingStateLoss();

            } else {
                ArticlePagerFragment frag = new ArticlePagerFragment();
                frag.articles = Arrays.asList(post);
                frag.currentPage = 0;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                trans.replace(R.id.fragment_container, frag, "Articles");
                trans.addToBackStack(null);
                trans.commit();
            }
        } else if (intent.hasExtra("com.push.Data")) {
            // All fields start null; each key is read in its own try block, so a missing key only
            // leaves that field null, and a payload that isn't valid JSON leaves every field null.
            JSONObject json = null;
            String permalinkPlus = null;
            String blogId = null;
            String postId = null;
            String postKey = null;
            String permalink = null;
            String alert = null;

            try {
                json = new JSONObject(intent.getStringExtra("com.push.Data"));
            } catch (JSONException ignored) {
            }

            if (json != null) {
                try {
                    permalinkPlus = json.getString("web_view_permalink");
                } catch (JSONException ignored) {
                }
                try {
                    blogId = json.getString("blog_id");
                } catch (JSONException ignored) {
                }
                try {
                    postId = json.getString("post_id");
                } catch (JSONException ignored) {
                }
                try {
                    postKey = json.getString("post_key");
                } catch (JSONException ignored) {
                }
                try {
                    permalink = json.getString("permalink");
                } catch (JSONException ignored) {
                }
                try {
                    alert = json.getString("alert");
                } catch (JSONException ignored) {
                }
                // The payload's "title" is used only when "alert" is absent.
                if (alert == null) {
                    try {
                        alert = json.getString("title");
                    } catch (JSONException ignored) {
                    }
                }
            }
            // Called even when parsing failed; openArticleFromValues then returns early because it
            // lacks the needed identifiers.
            openArticleFromValues(permalinkPlus, blogId, postId, postKey, permalink, alert);
        } else if ("android.intent.action.VIEW".equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                UrlHandler.handleUrl(getSupportFragmentManager(), data.toString(), this, intent);
            }
        }
    }

    private void openArticleFromValues(String permalinkPlus, String blogId, String postId, String postKey, String permalink, String alert) {
        // A post needs either a non-empty postKey or both a non-empty blogId and postId. For
        // example, postKey "" with blogId "12" and postId null fails both tests and nothing opens.
        if ((postKey == null || postKey.isEmpty()) && (blogId == null || postId == null || blogId.isEmpty() || postId.isEmpty())) {
            return;
        }

        Post post = new Post();
        // Empty strings are treated like missing values, so the Post keeps its defaults for any
        // field whose value was null or "".
        if ((permalinkPlus != null) && (!permalinkPlus.isEmpty())) {
            post.webLink = permalinkPlus;
        }
        if ((blogId != null) && (!blogId.isEmpty())) {
            // The ids arrive as strings in the payload and are converted with Integer.valueOf.
            post.blogId = Integer.valueOf(blogId);
        }
        if ((postId != null) && (!postId.isEmpty())) {
            post.postId = Integer.valueOf(postId);
        }
        if ((postKey != null) && (!postKey.isEmpty())) {
            post.postKey = postKey;
        }
        if ((permalink != null) && (!permalink.isEmpty())) {
            post.permalink = permalink;
        }
        if ((alert != null) && (!alert.isEmpty())) {
            post.title = alert;
        }

        // The post opens as a single-page pager pushed on the back stack, the same way as a widget
        // article.
        ArticlePagerFragment frag = new ArticlePagerFragment();
        frag.articles = Arrays.asList(post);
        frag.currentPage = 0;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.fragment_container, frag, "Articles");
        trans.addToBackStack(null);
        trans.commit();
    }

    private void processWelcomeFlag(Intent intent) {
        // Acts only when the extra is present. With showWelcome=true the preference becomes false
        // and every subscribed topic is unsubscribed, so setupMenu then shows the welcome browse
        // screen with no subscriptions. With showWelcome=false the preference becomes true and the
        // Favorites list opens.
        if (intent != null && intent.hasExtra("showWelcome")) {
            if (intent.getBooleanExtra("showWelcome", false)) {
                Preferences.setShowWelcomeScreen(false);

                // Topics are fetched with a subscription filter, changed in memory, then written
                // back in one updateAll call.
                List<Topic> topics = new Topic().findAllWhere("subscription = 1");
                for (Topic topic : topics) {
                    topic.subscription = false;
                }
                new Topic().updateAll(topics);
            } else {
                Preferences.setShowWelcomeScreen(true);
            }
        }
    }

    private void setupMenu() {
        slideMenu = new SlideMenu(this);
        slideMenu.setBackground(R.drawable.background);
        slideMenu.setActivity(this);
        View menu = getLayoutInflater().inflate(R.layout.view_left_menu, null);

        ListView menuList = (ListView) menu.findViewById(R.id.left_menu_list);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);

        slideMenu.setLeftMenu(menu);

        // The menu rows are loaded before the root fragment is chosen, so the menu is filled even
        // on the welcome path.
        reloadMenuItems();

        // Show fragment
        if (Preferences.shouldShowWelcomeScreen()) {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Favorites;

            replaceFragment(frag);
        } else {
            Preferences.setShowWelcomeScreen(true);

            // No preferences set yet, so show the browse screen in welcome mode.
            if (getResources().getBoolean(R.bool.has3Sections)) {
                BrowseSectionsFragment browseSectionsFragment = new BrowseSectionsFragment();
                browseSectionsFragment.mode = BrowseTopicsFragment.Mode.Welcome;

                replaceFragment(browseSectionsFragment);
            } else {
                BrowseTopicsFragment browseTopics = new BrowseTopicsFragment();
                browseTopics.mode = BrowseTopicsFragment.Mode.Welcome;

                replaceFragment(browseTopics);
            }
        }
    }

    /**
     * Stored on the menu and read by SlideMenu; callers pass a boxed Boolean.
     */
    public void setSwipeEnabled(Boolean enabled) {
        slideMenu.swipeEnabled = enabled;
    }

    /**
     * Makes the fragment the new root: the whole back stack is popped first, so back from it
     * reaches onBackPressed's open-menu case rather than an older screen.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The pop is asynchronous, so the icon refresh below may still see the old depth; the back
        // stack listener from onCreate refreshes it again once the pop runs.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.fragment_container, fragment, "fragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        updateActionBarIcon();
        refreshActionBarStyle();
    }

    private void updateActionBarIcon() {
        // Depth 0 means a root screen, which gets the menu icon; any pushed screen gets the back
        // arrow. onOptionsItemSelected makes the same depth check to choose between opening the
        // menu and going back.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Drawable drawable = count == 0 ? getResources().getDrawable(R.drawable.menu_icon) : getResources().getDrawable(R.drawable.back_arrow);
        drawable.setColorFilter(getResources().getColor(R.color.windowTint), PorterDuff.Mode.SRC_IN);
        getActionBar().setIcon(drawable);
    }

    private void refreshActionBarStyle() {
        ActionBar bar = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(ThemeColors.getPrimaryColor());
        colorDrawable.setAlpha(255);
        bar.setBackgroundDrawable(colorDrawable);
        bar.setStackedBackgroundDrawable(colorDrawable);
        // Restores full title opacity, which hosted fragments may have changed through the public
        // navTitleButton.
        navTitleButton.setAlpha(1.0f);
    }

    /**
     * The fragment manager's list can contain null slots, so both helpers skip nulls;
     * onBackPressed uses the last non-null entry and openDebugPanel uses the first.
     */
    private Fragment getLastFragment(List<Fragment> frags) {
        for (int i = frags.size() - 1; i >= 0; i--) {
            Fragment fragment = frags.get(i);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    private Fragment getFirstFragment(List<Fragment> frags) {
        for (int i = 0; i < frags.size(); i++) {
            Fragment fragment = frags.get(i);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    public void showTrending() {
        // Opens the menu, waits 500, then swaps the fragment and closes the menu, so the swap
        // happens while the menu is visible.
        slideMenu.openMenu(0);
        UiUtils.runDelayed(500, new UiUtils.UiCallback() {
            @Override
            public void run() {
                ArticleListHost frag = new ArticleListHost();
                frag.mode = ArticleListHost.FeedType.Trending;
                replaceFragment(frag);
                slideMenu.closeMenu();
            }
        });
    }

    public void showFavorites() {
        slideMenu.openMenu(0);
        UiUtils.runDelayed(500, new UiUtils.UiCallback() {
            @Override
            public void run() {
                ArticleListHost frag = new ArticleListHost();
                frag.mode = ArticleListHost.FeedType.Favorites;
                replaceFragment(frag);
                slideMenu.closeMenu();
            }
        });
    }

    /**
     * Same open, wait, swap, close sequence as showTrending, but the screen is picked by
     * showSettingScreen.
     */
    public void openSetting(final Setting setting) {
        slideMenu.openMenu(0);
        UiUtils.runDelayed(500, new UiUtils.UiCallback() {
            @Override
            public void run() {
                showSettingScreen(setting);
                slideMenu.closeMenu();
            }
        });
    }

    /**
     * Checks the setting's type against the known keys in order: trending, nearby, browse,
     * favorites, video. Any other setting opens a generic feed that carries the setting itself.
     */
    public void showSettingScreen(Setting setting) {
        if (setting.isType(Setting.getTrendingKey())) {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Trending;
            replaceFragment(frag);
        } else if (setting.isType(Setting.getNearbyKey())) {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Nearby;
            replaceFragment(frag);
        } else if (setting.isType(Setting.getBrowseKey())) {
            // Unlike the welcome path in setupMenu, the browse screens opened here keep their
            // default mode.
            if (getResources().getBoolean(R.bool.has3Sections)) {
                BrowseSectionsFragment fragment = new BrowseSectionsFragment();
                replaceFragment(fragment);
            } else {
                BrowseTopicsFragment fragment = new BrowseTopicsFragment();
                replaceFragment(fragment);
            }
        } else if (setting.isType(Setting.getFavoritesKey())) {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Favorites;
            replaceFragment(frag);
        } else if (setting.isType(Setting.getVideoKey())) {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Video;
            replaceFragment(frag);
        } else {
            ArticleListHost frag = new ArticleListHost();
            frag.mode = ArticleListHost.FeedType.Setting;
            frag.selectedSetting = setting;
            replaceFragment(frag);
        }
    }

    private void reloadMenuItems() {
        // LinkedTreeMap keeps insertion order, which fixes DynamicItems as section 0 and Static as
        // section 1; bindCell, getRowCount and onItemClick all depend on that order.
        Map<String, List<?>> map = new LinkedTreeMap<>();
        // Loads settings whose group matches "mainnav" case-insensitively, ordered by sortOrder.
        map.put("DynamicItems", new Setting().findList(Arrays.asList(new OrderClause("sortOrder", true)), "lower(settingsGroup) == \"mainnav\""));
        // The one-element placeholder list gives the static section a row; getRowCount returns 1
        // for it anyway.
        map.put("Static", Arrays.asList("Static"));

        menuAdapter.setSections(map);
    }

    // Ten quick taps on the hidden debug view open the debug panel.
    @SuppressLint("ClickableViewAccessibility")
    private void setupDebugTouch(View debugPanelView) {
        debugPanelView.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the anonymous listener, so the tap count belongs to this one
            // view and persists between touches.
            Handler handler = new Handler();
            int tapCount = 0;
            long lastTapTime = 0;
            long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        // A press held longer than 500 resets the sequence instead of counting as
                        // a tap.
                        if ((System.currentTimeMillis() - downTime) > 500L) {
                            tapCount = 0;
                            lastTapTime = 0;
                            break;
                        }
                        // A tap continues the sequence only if it comes within 1000 of the
                        // previous tap's release; otherwise it starts over at 1. For example, nine
                        // quick taps then a 2-second pause make the tenth tap count as 1.
                        if (tapCount > 0 && (System.currentTimeMillis() - lastTapTime) < 1000L) {
                            tapCount++;
                        } else {
                            tapCount = 1;
                        }
                        lastTapTime = System.currentTimeMillis();
                        // On the tenth tap in a row the panel opens and the count resets, so
                        // another ten taps are needed to open it again.
                        if (tapCount == 10) {
                            openDebugPanel();
                            tapCount = 0;
                        }
                        break;
                }
                // Consuming every event keeps the touch from falling through to the title button
                // under this view.
                return true;
            }
        });
    }

    private void openDebugPanel() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        // Only the first non-null fragment is checked; if it isn't a BaseArticleFragment the taps
        // do nothing.
        Fragment frag = getFirstFragment(frags);
        if (frag instanceof BaseArticleFragment) {
            ((BaseArticleFragment) (frag)).showRequestsDialog();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The home icon mirrors updateActionBarIcon: on a root screen it opens the menu,
                // otherwise it acts as back.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    slideMenu.openMenu(0);
                } else {
                    onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        // An article pager gets the first chance at back; when goBack returns true it has handled
        // the press itself.
        Fragment lastFragment = getLastFragment(frags);
        if (lastFragment instanceof ArticlePagerFragment) {
            ArticlePagerFragment articleFragment = (ArticlePagerFragment) lastFragment;
            if (articleFragment.goBack()) {
                return;
            }
        }

        // On a root screen with the menu closed, back opens the menu instead of leaving; with the
        // menu open, or with screens on the back stack, the default handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !slideMenu.isMenuOpen()) {
            slideMenu.openMenu(0);
        } else {
            try {
                super.onBackPressed();
            } catch (Exception ignored) {
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the flat list position to its section and cell type, since section 1 rows are not
        // Setting objects.
        SectionedAdapter.RowInfo rowInfo = menuAdapter.getRowInfo(position);

        if (rowInfo.section == 0) {
            // Menu taps swap the screen at once, without the 500 delay that openSetting adds.
            showSettingScreen((Setting) menuAdapter.getItem(position));
        } else {
            CellType type = CellType.fromIndex(rowInfo.cellType);

            if (type == CellType.Settings) {
                SettingsFragment settingsFragment = new SettingsFragment();
                replaceFragment(settingsFragment);
            }
        }

        // The menu closes after every tap, even on an Unknown static row that opens nothing.
        slideMenu.closeMenu();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch for the whole window goes through the slide menu, and its result is what the
        // framework receives.
        return slideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nearby topics are reloaded after every permission result, whatever the request code or
        // grant results.
        WebServiceHelper.getInstance().loadNearbyTopics(false, null, null);
    }

    private enum CellType {
        Settings, Unknown;

        /**
         * Only cell type 0 maps to a known row; every other index becomes Unknown, which bindCell
         * shows as "Not Valid Cell" and onItemClick ignores.
         */
        public static CellType fromIndex(int cellType) {
            switch (cellType) {
                case 0:
                    return Settings;
            }
            return Unknown;
        }
    }

    /**
     * Caches the icon and title views that createHolder finds, so bindCell doesn't look them up
     * again.
     */
    private static class MenuCellHolder implements CellItem {
        public ImageView icon;
        public TextView title;
    }

}
