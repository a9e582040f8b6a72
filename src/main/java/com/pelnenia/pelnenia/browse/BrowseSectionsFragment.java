/*
 * Shows the locally stored, non-hidden sections and topics in a sectioned list, and its behaviour
 * depends on mode. With the search box empty, the adapter gets a "Topics" group followed by a
 * "Sections" group. Typing filters every visible topic by case-insensitive substring and hides the
 * sections. Tapping a section opens a subsection or topic-browsing fragment. Tapping a topic
 * either toggles its subscription (any non-Standard mode) or opens its article feed. The list
 * reloads from the database when a topics broadcast arrives or a pull-to-refresh succeeds, and in
 * Welcome mode a spinner runs until sections exist.
 */
package com.pelnenia.pelnenia.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.cells.TopicCell;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.helpers.ImageLoader;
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

public class BrowseSectionsFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read in onCreateView and onResume, so it must be set before the fragment is shown; Standard
     * is the only non-favorite mode, and every other value, Welcome included, counts as favorite
     * mode.
     */
    public BrowseTopicsFragment.Mode mode = BrowseTopicsFragment.Mode.Standard;

    private SwipeRefreshLayout refreshLayout;
    private EditText searchField;
    private WelcomeView welcomeView;
    private Button welcomeButton;
    /**
     * True from Welcome setup until the first reloadData that finds at least one section; the
     * posted runnable and reloadData both check it, so the spinner is only switched on while data
     * is still missing.
     */
    private boolean loadingWelcome = false;


    /**
     * Every visible topic sorted by name; only the search filter reads it.
     */
    private List<Topic> topics;
    private List<Section> sections;
    /**
     * Subscribed visible topics, or null in Standard mode because reloadData resets it and only
     * queries in favorite mode.
     */
    private List<Topic> favoriteTopics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the container is not used for layout params.
        View view = inflater.inflate(R.layout.fragment_browse_sections, null);

        searchField = (EditText) view.findViewById(R.id.browse_sections_search);
        searchField.addTextChangedListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.browse_sections_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        view.findViewById(R.id.browse_sections_background).setBackgroundColor(ThemeColors.getPrimaryColor());
        view.findViewById(R.id.browse_sections_search_background).setBackgroundColor(ThemeColors.getDarkerPrimaryColor());

        welcomeView = (WelcomeView) view.findViewById(R.id.browse_welcome_background);
        if (mode == BrowseTopicsFragment.Mode.Welcome) {
            welcomeView.setupView(getActivity());
            welcomeView.setViewVisible(true);
            welcomeButton = (Button) view.findViewById(R.id.welcome_button);
            welcomeButton.setOnClickListener(this);
            loadingWelcome = true;
            // Posted so it runs after the layout is attached; reloadData below runs first, and if
            // it already found sections loadingWelcome is false and the spinner never starts.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (loadingWelcome) {
                        refreshLayout.setRefreshing(true);
                    }
                }
            });
        } else {
            welcomeView.setViewVisible(false);
        }

        // Runs after searchField is assigned, because refreshAdapter reads its text, and fills the
        // adapter before the list is given it.
        reloadData();

        listView = (ListView) view.findViewById(R.id.browse_sections_list);
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mode == BrowseTopicsFragment.Mode.Welcome) {
            AnalyticsTracker.trackScreen("Welcome Sports");
            ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.browse_welcome_title);
        } else if (!isFavoriteMode()) {
            AnalyticsTracker.trackScreen("Browse Sports");
            ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.browse_not_edit_title);
        } else {
            AnalyticsTracker.trackScreen("Favorite Sports");
            ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.browse_edit_title);
        }

        // Listens for topic updates only while the web service reports topics as not yet loaded;
        // onPause unregisters this receiver whether or not it was registered.
        if (!WebServiceHelper.getInstance().topicsLoaded) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(topicsReceiver, new IntentFilter("TopicsUpdatedNotification"));
        }

        // Only Welcome mode needs settings updates, so it can relabel the welcome buttons.
        if (mode == BrowseTopicsFragment.Mode.Welcome) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, new IntentFilter("SettingsUpdatedNotification"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard opened by the search field when leaving the screen.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        // Cancels pending Picasso loads tagged 101 for this activity.
        Picasso.with(getActivity()).cancelTag(101);
    }


    /**
     * Case-insensitive prefix test, e.g. "NCAA Football" gives true and "Football NCAA" gives
     * false; lowercasing uses the default locale.
     */
    private boolean isNcaaSection(Section section) {
        return section.sectionName.toLowerCase().startsWith("ncaa");
    }

    private BroadcastReceiver topicsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            welcomeView.updateButtonLabels();
        }
    };

    /**
     * Re-reads the lists from the database, then rebuilds the adapter from them and the current
     * search text.
     */
    private void reloadData() {
        favoriteTopics = null;

        topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0");
        sections = new Section().findList(Arrays.asList(new OrderClause("sortOrder", true)), "hidden = 0");

        if (isFavoriteMode()) {
            favoriteTopics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND subscription = 1");
        }

        // Stops the Welcome spinner once sections exist; an empty result leaves the flag and
        // spinner on until a later broadcast or refresh reloads.
        if (loadingWelcome && mode == BrowseTopicsFragment.Mode.Welcome && sections.size() > 0) {
            loadingWelcome = false;
            refreshLayout.setRefreshing(false);
        }

        refreshAdapter();

    }

    /**
     * LinkedTreeMap keeps insertion order, so "Topics" is section 0 and "Sections" section 1, the
     * indices the adapter callbacks test with section == 0.
     */
    private void refreshAdapter() {
        if (searchField.getText().toString().isEmpty()) {
            // In Standard mode the topic group is null, so the list shows only sections when
            // nothing is typed.
            if (!isFavoriteMode()) {
                Map<String, List<?>> data = new LinkedTreeMap<>();
                data.put("Topics", null);
                data.put("Sections", sections);
                adapter.setSections(data);
            } else {
                Map<String, List<?>> data = new LinkedTreeMap<>();
                data.put("Topics", favoriteTopics);
                data.put("Sections", sections);
                adapter.setSections(data);
            }
        } else {
            // Example: typing "BAS" with topics Baseball, Basketball and Golf gives filter "bas"
            // and keeps Baseball and Basketball; sections are dropped while searching.
            String filter = searchField.getText().toString().toLowerCase();

            List<Topic> filteredTopics = new ArrayList<Topic>();
            for (Topic topic : topics) {
                if (topic.topic.toLowerCase().contains(filter)) {
                    filteredTopics.add(topic);
                }
            }

            Map<String, List<?>> data = new LinkedTreeMap<>();
            data.put("Topics", filteredTopics);
            data.put("Sections", null);
            adapter.setSections(data);
        }
    }

    /**
     * True for any mode except Standard, including Welcome.
     */
    private boolean isFavoriteMode() {
        return mode != BrowseTopicsFragment.Mode.Standard;
    }

/* TextWatcher */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rebuilds the adapter on every text change, so filtering follows each keystroke.
        refreshAdapter();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

/* ListView Data Source */

    private SectionedAdapter adapter = new SectionedAdapter() {

        // Section 0 gets a TopicCell holder; other rows get a SectionViewHolder whose tint, font
        // and color are set once here rather than on every bind.
        @Override
        public CellItem createHolder(int position, int section, View convertView) {
            if (section == 0) {
                return TopicCell.create(convertView, isFavoriteMode(), getActivity());
            } else {
                SectionViewHolder holder = new SectionViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.cell_section_icon);
                holder.title = (TextView) convertView.findViewById(R.id.cell_section_title);
                holder.disclosure = (ImageView) convertView.findViewById(R.id.cell_section_disclosure);

                int themeColor = ThemeColors.getPrimaryColor();
                holder.icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                holder.disclosure.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                holder.title.setTypeface(FontUtils.getLightTypeface(getActivity()));
                holder.title.setTextColor(ThemeColors.getPrimaryColor());

                return holder;
            }
        }

        @Override
        public View createView(int position, int section, View convertView) {
            if (section == 0) {
                // Topic rows are inflated through TopicCell, section rows from the section cell
                // layout with no parent.
                return TopicCell.inflate(getActivity().getLayoutInflater(), false);
            } else {
                return getActivity().getLayoutInflater().inflate(R.layout.cell_section, null);
            }
        }

        @Override
        public void bindCell(int position, int section, int row, CellItem item, View convertView) {
            if (section == 0) {
                // Items are fetched by the flat list position; the row argument is not used.
                final Topic topic = (Topic) getItem(position);

                TopicCell cell = (TopicCell) item;
                cell.bindTopic(topic, getActivity(), convertView);

            } else {

                Section sectionItem = (Section) getItem(position);

                SectionViewHolder holder = (SectionViewHolder) item;
                // Clears the icon first, so a recycled row does not keep the previous section's
                // image while a new one loads or when none is set.
                holder.icon.setImageDrawable(null);

                // The nearby and trending sections show the name and logo stored in their Setting
                // rows, uppercased, and a blank title with no icon when that setting is absent.
                if (sectionItem.sectionName.equalsIgnoreCase(getActivity().getString(R.string.global_nearby_section))) {
                    Setting location = Setting.buildWhere(Setting.getNearbyKey());
                    if (location == null) {
                        holder.title.setText("");
                    } else {
                        holder.title.setText(location.name.toUpperCase());
                        ImageLoader.loadImage(location.logo, false, holder.icon, getActivity());
                    }
                } else if (sectionItem.sectionName.equalsIgnoreCase(getActivity().getString(R.string.global_trending_section))) {
                    Setting trending = Setting.buildWhere(Setting.getTrendingKey());
                    if (trending == null) {
                        holder.title.setText("");
                    } else {
                        holder.title.setText(trending.name.toUpperCase());
                        ImageLoader.loadImage(trending.logo, false, holder.icon, getActivity());
                    }
                } else {
                    // Any other section shows its own name and logo.
                    holder.title.setText(sectionItem.sectionName);
                    ImageLoader.loadImage(sectionItem.logo, false, holder.icon, getActivity());
                }

                // Sets the accessibility text, e.g. a "Soccer" row is described as "Soccer Group";
                // blank titles give " Group".
                String ariaLabel = holder.title.getText() + " Group";
                convertView.setContentDescription(ariaLabel);
            }
        }

        @Override
        public boolean hasHeaders() {
            return true;
        }

        @Override
        public boolean shouldShowHeader(int position, int section) {
            // Headers appear only in favorite modes with an empty search, which is also when both
            // groups are filled.
            return isFavoriteMode() && searchField.getText().toString().isEmpty();
        }

        @Override
        public View createHeaderView(int pos, int sec, View convertView) {
            View headerView = getActivity().getLayoutInflater().inflate(R.layout.cell_header, null);

            TextView labelView = (TextView) headerView.findViewById(R.id.cell_section_title);
            labelView.setTypeface(FontUtils.getLightTypeface(getActivity()));

            // Section 0 heads the current favorites, and any other section gets the add-favorites
            // label.
            if (sec == 0) {
                labelView.setText(R.string.borwse_current_fav);
            } else {
                labelView.setText(R.string.borwse_add_fav);
            }

            return headerView;
        }
    };

    /**
     * Caches a section row's views so bindCell can avoid looking them up again.
     */
    private static class SectionViewHolder implements CellItem {
        public ImageView icon;
        public TextView title;
        public ImageView disclosure;
    }

/* OnItemClickListener */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked object decides the action: a Section navigates deeper, a Topic subscribes or
        // opens its feed.
        Object item = adapter.getItem(position);

        if (item instanceof Section) {

            Section section = (Section) item;

            // NCAA sections open a list of subsections instead of topics
            if (isNcaaSection(section)) {
                SubsectionFragment fragment = new SubsectionFragment();

                fragment.section = section;
                fragment.mode = mode;

                replaceFragment(fragment, "Section");
            } else {
                BrowseTopicsFragment fragment = new BrowseTopicsFragment();
                fragment.section = section;
                fragment.mode = mode;
                replaceFragment(fragment, "Section");
            }


        } else if (item instanceof Topic) {

            Topic topic = (Topic) item;

            if (isFavoriteMode()) {
                // Redraws the visible rows; favoriteTopics is re-queried only in reloadData, so
                // the favorites group keeps its contents until the next reload.
                topic.toggleSubscription();
                adapter.notifyDataSetChanged();

                // Welcome button labels are refreshed here as well as through settingsReceiver.
                if (mode == BrowseTopicsFragment.Mode.Welcome) {
                    welcomeView.updateButtonLabels();
                }

            } else {
                // The feed is added to the back stack, so Back returns to this list.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                ArticleListHost articleList = new ArticleListHost();
                articleList.mode = ArticleListHost.FeedType.Topic;
                articleList.selectedTopic = topic;

                transaction.replace(R.id.fragment_container, articleList, "Section");
                transaction.addToBackStack(null);
                transaction.commit();

            }
        }
    }

/* OnClickListener */

    @Override
    public void onClick(View v) {
        // welcomeButton is assigned only in Welcome mode, so in other modes this test is false and
        // clicks do nothing.
        if (v == welcomeButton) {
            LeftMenuActivity activity = (LeftMenuActivity) getActivity();
            welcomeView.navigateFromMenu(activity);
        }
    }

/* RefreshListener */

    @Override
    public void onRefresh() {
        // From here on the reload comes through onDone instead of the topics broadcast, until
        // onResume registers the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(topicsReceiver);

        // onDone reloads from the database and stops the spinner; onResult stops it and shows an
        // error dialog in both cases, the timeout one when timeout is true and the general refresh
        // error otherwise.
        WebServiceHelper.getInstance().loadTopics(false, new WebServiceHelper.DoneCallback() {
            @Override
            public void onDone() {
                reloadData();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(boolean timeout) {
                refreshLayout.setRefreshing(false);

                if (timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                } else {
                    AppDelegate.showErrorDialog(R.string.global_refresh_error_title, R.string.global_refresh_error_message, getActivity());
                }
            }
        });
    }

    @Override
    public List<HashMap<String, String>> getApiRequests() {
        List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();

        String url = WebServiceHelper.getInstance().getTopicsUrl();
        if (url != null) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("Get Topics URL", url);

            params.add(param);
        }

        return params;
    }
}
