/*
 * A fragment that lists topics from the local database and lets the user search them by name.
 * Depending on mode, tapping a topic either opens its article feed or toggles the subscription.
 * onCreateView wires the views and calls loadTopics. loadTopics picks queries from the section and
 * group fields, then fills a flat topic list and, when groups exist, a header-to-topics map.
 * applySearchFilter then hands one of these to the sectioned adapter. Receivers registered in
 * onResume and removed in onPause trigger reloads or welcome-label updates, and pull-to-refresh
 * asks WebServiceHelper to refetch topics before querying the database again.
 */
package com.pelnenia.pelnenia.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.util.Clock;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.cells.TopicCell;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.pelnenia.pelnenia.views.WelcomeView;
import com.google.gson.internal.LinkedTreeMap;
import com.noticesoftware.PelneNia.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseTopicsFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Standard browses and opens articles; Edit and Welcome both count as favorites mode in
     * isFavoritesMode, where a tap toggles a subscription, and Welcome also shows the welcome
     * panel and an initial refresh spinner.
     */
    public enum Mode {
        Standard,
        Edit,
        Welcome
    }

    /**
     * Read in onCreateView and onResume, so it must be set before the view is created.
     */
    public Mode mode = Mode.Standard;
    /**
     * Only used by loadTopics and the title when section is null; section takes precedence.
     */
    public Group group;
    public Section section;

    /**
     * True only when loadTopics built grouped sections; the adapter shows headers only while this
     * is true and the search box is empty.
     */
    private boolean hasGroups = false;
    /**
     * Maps an uppercase header name to its topics, in insertion order, so trending comes first and
     * then groups by sortOrder; null when the list is flat.
     */
    Map<String, List<?>> sectionTopics;

    /**
     * Flat list of every topic the screen can show, even in grouped mode, because the search
     * filter scans only this list.
     */
    private List<Topic> topics;

    /**
     * Set in welcome mode so the spinner stays on until a load finds at least one topic.
     */
    private boolean refreshPending = false;
    private SwipeRefreshLayout refreshLayout;

    private WelcomeView welcomeView;
    private Button welcomeButton;


    /**
     * Re-queries the database when topic data changes; registered only under the condition checked
     * in onResume.
     */
    private BroadcastReceiver topicsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTopics();
        }
    };

    /**
     * Registered only in Welcome mode, the only mode where welcomeView is set up.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            welcomeView.updateButtonLabels();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_browse_topics, null);

        searchField = (EditText) contentView.findViewById(R.id.browse_topics_search);
        searchField.addTextChangedListener(this);

        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.browse_topics_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        contentView.findViewById(R.id.browse_topics_background).setBackgroundColor(ThemeColors.getPrimaryColor());
        contentView.findViewById(R.id.browse_topics_search_background).setBackgroundColor(ThemeColors.getDarkerPrimaryColor());

        welcomeView = (WelcomeView) contentView.findViewById(R.id.browse_welcome_background);
        if(mode == Mode.Welcome) {
            welcomeView.setupView(getActivity());
            welcomeView.setViewVisible(true);

            welcomeButton = (Button) contentView.findViewById(R.id.welcome_button);
            welcomeButton.setOnClickListener(this);

            // The posted runnable runs after loadTopics below, so it checks the flag again: if
            // that load already found topics and cleared it, the spinner is never turned on.
            refreshPending = true;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(refreshPending) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            });
        } else {
            welcomeView.setViewVisible(false);
        }


        // Must run after searchField and refreshLayout are assigned, since applySearchFilter and
        // the welcome spinner logic use them; the adapter is a field, so it can take data before
        // the list view exists.
        loadTopics();


        // For the nearby section, starts a network fetch whose results come back through the
        // topics-updated broadcast and a reload.
        if(matchesSection(getString(R.string.global_nearby_section))) {
            WebServiceHelper.getInstance().loadNearbyTopics(false, getActivity(), null);
        }


        listView = (ListView) contentView.findViewById(R.id.browse_topics_list);
        // Divider uses the primary color at 1 pixel, matching the fragment background.
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Edit mode is reported as favorites because it is neither Welcome nor Standard.
        if(mode == Mode.Welcome) {
            AnalyticsTracker.trackScreen("Welcome Teams");
        } else if(!isFavoritesMode()) {
            AnalyticsTracker.trackScreen("Browse Teams");
        } else {
            AnalyticsTracker.trackScreen("Favorite Teams");
        }

        if(mode == Mode.Welcome) {
            ((LeftMenuActivity)getActivity()).setNavTitleRes(R.string.browse_welcome_title);
        } else if(section != null) {
            ((LeftMenuActivity) getActivity()).setNavTitle(section.sectionName);
        } else if(group != null && group.groupName != null) {
            ((LeftMenuActivity) getActivity()).setNavTitle(group.groupName.toUpperCase());
        } else if(isFavoritesMode()) {
            ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.browse_edit_title);
        } else {
            ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.browse_not_edit_title);
        }


        // we want to listen for updates to the topics table
        if(!WebServiceHelper.getInstance().topicsLoaded || matchesSection(getString(R.string.global_nearby_section))) {
            // Listens only while topics have not been loaded yet or on the nearby section, whose
            // fetch was started in onCreateView.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(topicsUpdatedReceiver, new IntentFilter("TopicsUpdatedNotification"));
        }

        // if we are on welcome screen, then we want to listen for settings updated
        if(mode == Mode.Welcome) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, new IntentFilter("SettingsUpdatedNotification"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers are removed regardless of which ones onResume registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened by the search field so it does not stay up after leaving the
        // screen.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        // Cancels pending Picasso image loads tagged 101.
        Picasso.with(getActivity()).cancelTag(101);
    }

    private void loadTopics() {
        // Guards calls from broadcasts and network callbacks that may arrive after the fragment is
        // detached.
        if (getActivity() == null) {
            return;
        }

        // Clearing first keeps grouped data from an earlier load from leaking into a flat result.
        hasGroups = false;
        sectionTopics = null;
        topics = null;

        if (section == null) {
            if (group != null && group.getPrimaryValue() != null) {
                // A group with no section shows just that group's visible topics, alphabetically.
                topics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID = " + group.getPrimaryValue());
            } else {

                // With neither section nor group, all visible groups are loaded in sortOrder to
                // build headers.
                List<Group> groups = (List<Group>) new Group().findList(Arrays.asList(new OrderClause("sortOrder", true)), "hidden = 0");

                // With no groups, falls back to one flat alphabetical list of every visible topic.
                if(groups.size() == 0) {
                    topics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0");
                } else {
                    hasGroups = true;
                    sectionTopics = new LinkedTreeMap<>();

                    // The trending header is added first when the has3Sections resource is false;
                    // its name comes from the trending Setting if one exists, otherwise from the
                    // string resource, and is uppercased.
                    if (!getResources().getBoolean(R.bool.has3Sections)) {
                        // first add the trending section if the app does not have 3 sections
                        Setting setting = Setting.buildWhere(Setting.getTrendingKey());
                        String trendingName = setting != null ? setting.name : getString(R.string.global_trending_section);
                        trendingName = trendingName.toUpperCase();
                        // A topic counts as trending only inside its showing window: startShowing
                        // at or before now and endShowing at or after now.
                        List<Topic> trendingTopics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND trending = 1 AND startShowing <= " + new Clock().now().getTime() + " AND endShowing >= " + Clock.getInstance().now().getTime());
                        if(trendingTopics != null && trendingTopics.size() > 0) {
                            sectionTopics.put(trendingName, trendingTopics);
                        }
                    }

                    List<Object> groupIds = new ArrayList<>();
                    // Each group with at least one visible topic becomes a header; the loop
                    // variable shadows the group field.
                    for(Group group : groups) {
                        groupIds.add(group.getPrimaryValue());
                        // Headers are keyed by uppercased name, so groups "Sports" and "SPORTS"
                        // share the key "SPORTS", and the later put replaces the earlier group's
                        // topics.
                        String groupName = group.groupName.toUpperCase();
                        List<Topic> groupTopics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID = " + group.getPrimaryValue());
                        if(groupTopics != null && groupTopics.size() > 0) {
                            sectionTopics.put(groupName, groupTopics);
                        }
                    }

                    // Builds the flat search list from the collected ids; for ids 3 and 7 the
                    // clause is "groupID IN (3,7)".
                    topics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID IN (" + TextUtils.join(",", groupIds) + ")");
                }
            }
        } else if (matchesSection(getString(R.string.global_nearby_section))) {
            // Nearby topics are those flagged nearby = 1 in the database, filled by the network
            // fetch.
            topics = (List<Topic>) new Topic().findList(Arrays.asList(
                    new OrderClause("topic", true)),
                    "hidden = 0 AND nearby = 1");
        } else if(matchesSection(getString(R.string.global_trending_section))) {
            topics = (List<Topic>) new Topic().findList(Arrays.asList(
                    new OrderClause("topic", true)),
                    "hidden = 0 AND trending = 1 AND startShowing <= " + new Clock().now().getTime() + " AND endShowing >= " + Clock.getInstance().now().getTime());
        } else {

            // For any other section, loads its groups by sectionID in sortOrder; with none, topics
            // are listed flat by sectionID.
            List<Group> groups = (List<Group>) new Group().findList(Arrays.asList(new OrderClause("sortOrder", true)), "hidden = 0 AND sectionID = " + section.getPrimaryValue());

            if(groups.size() == 0) {
                topics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND sectionID = " + section.getPrimaryValue());
            } else {
                hasGroups = true;
                sectionTopics = new LinkedTreeMap<>();
                List<Object> groupIds = new ArrayList<>();
                for(Group group : groups) {
                    groupIds.add(group.getPrimaryValue());
                    String groupName = group.groupName.toUpperCase();
                    List<Topic> groupTopics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID = " + group.getPrimaryValue());
                    // This branch calls size() without the null check used in the section-less
                    // branch.
                    if(groupTopics.size() > 0) sectionTopics.put(groupName, groupTopics);
                }
                topics = (List<Topic>) new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID IN (" + TextUtils.join(",", groupIds) + ")");
            }
        }

        // Turns off the welcome spinner only once a load returns at least one topic, so an empty
        // first load keeps it spinning until a broadcast brings data.
        if(refreshPending && mode == Mode.Welcome && topics.size() > 0) {
            refreshPending = false;
            refreshLayout.setRefreshing(false);
        }

        // Always pushes the freshly loaded data through the current search text.
        applySearchFilter();
    }


    /**
     * Row and header views both look items up with getItem(section), casting to Topic for rows and
     * to String for header titles.
     */
    private SectionedAdapter<TopicCell> adapter = new SectionedAdapter<TopicCell>() {

        @Override
        public View createView(int section, int row, View header) {
            // Every row uses the regular-size cell layout.
            boolean largeCell = false;
            return TopicCell.inflate(getActivity().getLayoutInflater(), largeCell);
        }

        @Override
        public TopicCell createHolder(int section, int row, View view) {
            // Passes favorites mode so the cell can render for subscription editing rather than
            // browsing.
            return TopicCell.create(view, isFavoritesMode(), getActivity());
        }

        @Override
        public void bindCell(int section, int row, int dataIndex, TopicCell cell, View view) {
            Topic topic = (Topic) getItem(section);
            cell.bindTopic(topic, getActivity(), view);
        }

        @Override
        public boolean shouldShowHeader(int section, int row) {
            // Matches applySearchFilter, which switches to a flat list while searching, so headers
            // are hidden whenever text is entered.
            return hasGroups && searchField.getText().toString().isEmpty();
        }

        @Override
        public View createHeaderView(int section, int row, View header) {
            View headerView = getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);
            TextView headerTextView = (TextView) headerView.findViewById(R.id.cell_section_title);
            headerTextView.setTypeface(FontUtils.getLightTypeface(getActivity()));
            headerTextView.setText((String)getItem(section));
            return headerView;
        }
    };


    /**
     * Empty search shows the grouped map if one exists, otherwise the flat list. Non-empty search
     * keeps topics whose name contains the text, ignoring case, so "red" matches both "Red Sox"
     * and "Fred".
     */
    private void applySearchFilter() {
        if(searchField.getText().toString().isEmpty()) {
            if(sectionTopics != null) {
                adapter.setSections(sectionTopics);
            } else {
                adapter.setItems(topics);
            }
        } else {
            String filter = searchField.getText().toString().toLowerCase();
            List<Topic> filteredTopics = new ArrayList<>();
            for(Topic topic : topics) {
                if(topic.topic.toLowerCase().contains(filter)) {
                    filteredTopics.add(topic);
                }
            }
            adapter.setItems(filteredTopics);
        }
    }

    /**
     * Built-in sections are recognised by comparing localPlaceholder with a localized string
     * resource, not by id.
     */
    private boolean matchesSection(String sectionName) {
        return section != null && section.localPlaceholder != null && section.localPlaceholder.equals(sectionName);
    }

    private boolean isFavoritesMode() {
        return mode != Mode.Standard;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The position indexes the adapter's items directly.
        Topic topic = (Topic) adapter.getItem(position);

        // make sure its a favorites fragment
        if(isFavoritesMode()) {
            // Toggles the subscription and redraws the cells; in Welcome mode the button labels
            // are updated to reflect the new subscription count.
            topic.toggleSubscription();
            adapter.notifyDataSetChanged();
            if(mode == Mode.Welcome) welcomeView.updateButtonLabels();
        } else {
            // go to the articles
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            ArticleListHost articleList = new ArticleListHost();
            articleList.mode = ArticleListHost.FeedType.Topic;
            articleList.selectedTopic = topic;
            transaction.replace(R.id.fragment_container, articleList, "Section");
            transaction.addToBackStack((String)null);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == welcomeButton) {
            welcomeView.navigateFromMenu((LeftMenuActivity) getActivity());
        }
    }

    @Override
    public void onRefresh() {
        // Removes the broadcast listener so this refresh reloads only through onDone; it is not
        // registered again until the next onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsUpdatedReceiver);

        // onDone re-queries the database and stops the spinner; onResult stops it and shows a
        // timeout or generic refresh error dialog depending on isTimeout.
        WebServiceHelper.getInstance().loadTopics(false, new WebServiceHelper.DoneCallback() {
            @Override
            public void onDone() {
                loadTopics();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(boolean isTimeout) {
                refreshLayout.setRefreshing(false);
                if(isTimeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                } else {
                    AppDelegate.showErrorDialog(R.string.global_refresh_error_title, R.string.global_refresh_error_message, getActivity());
                }
            }
        });
    }

    // Search implementation
    private EditText searchField;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Refilters on every keystroke; the other two TextWatcher callbacks are intentionally
        // empty.
        applySearchFilter();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Returns one single-entry map per request URL for debugging: the topics URL when non-null,
     * plus the nearby or trending URL when this fragment shows that section.
     */
    @Override
    public List<HashMap<String, String>> getApiRequests() {
        List<HashMap<String, String>> debugInfo = new ArrayList<>();

        {   // get topics url
            String urlStr = WebServiceHelper.getInstance().getTopicsUrl();
            if (urlStr != null) {
                HashMap<String, String> info = new HashMap<>();
                info.put("Get Topics URL", urlStr);
                debugInfo.add(info);
            }
        }

        if(matchesSection(getString(R.string.global_nearby_section))) {
            String urlStr = WebServiceHelper.getInstance().getNearbyUrlWithLocation();
            if (urlStr != null) {
                HashMap<String, String> info = new HashMap<>();
                info.put("Nearby Topics URL", urlStr);
                debugInfo.add(info);
            }
        }

        if(matchesSection(getString(R.string.global_trending_section))) {
            String urlStr = WebServiceHelper.getInstance().getTrendingUrl();
            if (urlStr != null) {
                HashMap<String, String> info = new HashMap<>();
                info.put("Trending Topics URL", urlStr);
                debugInfo.add(info);
            }
        }


        return debugInfo;
    }

}
