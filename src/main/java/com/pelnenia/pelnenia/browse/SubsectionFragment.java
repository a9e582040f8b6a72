/*
 * Shows one section's groups as a list and, once text is typed in the search field, switches to
 * the section's topics whose names contain that text. reloadData queries the visible groups of the
 * section, then the visible topics of those groups, and filterItems hands one of the two lists to
 * the sectioned adapter. Every text change re-runs filterItems on the cached lists. Tapping a
 * group opens a BrowseTopicsFragment in the same mode, while tapping a topic either toggles its
 * subscription (any mode but Standard) or opens its article feed. Pull-to-refresh and a
 * topics-updated broadcast both end in reloadData.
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
import android.text.TextUtils;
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
import com.pelnenia.pelnenia.database.modelobjects.Group;
import com.pelnenia.pelnenia.database.modelobjects.Section;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment.Mode;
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

public class SubsectionFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{

    private EditText searchField;
    private SwipeRefreshLayout refreshLayout;
    private WelcomeView welcomeView;
    private Button welcomeButton;

    /**
     * Both public fields are set by the creator before the fragment is shown; section must be
     * non-null because reloadData in onCreateView reads it.
     */
    public Mode mode = Mode.Standard;
    public Section section;

    /**
     * Unfiltered query results cached by reloadData; filterItems searches topics and shows groups
     * from these without going back to the database.
     */
    private List<Topic> topics;
    private List<Group> groups;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_browse_groups, null);

        // Assigned before reloadData below, because filterItems reads this field's text on that
        // first call.
        searchField = (EditText) view.findViewById(R.id.browse_groups_search);
        searchField.addTextChangedListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.browse_groups_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        view.findViewById(R.id.browse_groups_background).setBackgroundColor(ThemeColors.getPrimaryColor());
        view.findViewById(R.id.browse_groups_search_background).setBackgroundColor(ThemeColors.getDarkerPrimaryColor());

        welcomeView = (WelcomeView) view.findViewById(R.id.browse_welcome_background);

        // Only Welcome mode shows the welcome panel and wires its button; in other modes
        // welcomeButton stays null, so onClick never matches it.
        if(mode == Mode.Welcome)
        {
            welcomeView.setupView(getActivity());
            welcomeView.setViewVisible(true);

            welcomeButton = (Button) view.findViewById(R.id.welcome_button);
            welcomeButton.setOnClickListener(this);
        }
        else
            welcomeView.setViewVisible(false);

        // Fills the adapter before it is attached to the list below.
        this.reloadData();

        listView = (ListView) view.findViewById(R.id.browse_groups_list);
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return view;
   }

    @Override
    public void onResume() {
        super.onResume();

        // Welcome is tested first because isFavoritesMode is also true for it; the last branch
        // covers the remaining non-Standard modes.
        if(mode == Mode.Welcome)
        {
            AnalyticsTracker.trackScreen("Welcome Divisions");
            ((LeftMenuActivity)getActivity()).setNavTitleRes(R.string.browse_welcome_title);
        }
        else if(!this.isFavoritesMode())
        {
            AnalyticsTracker.trackScreen("Browse Divisions");
            ((LeftMenuActivity) getActivity()).setNavTitle(section.sectionName);
        }
        else
        {
            AnalyticsTracker.trackScreen("Favorite Divisions");
            ((LeftMenuActivity)getActivity()).setNavTitle(section.sectionName);
        }

        // Listens for the topics-updated broadcast only while the web service helper reports
        // topics as not yet loaded, so a later load refreshes this list through reloadData.
        if(!WebServiceHelper.getInstance().topicsLoaded)
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.topicsUpdateReceiver, new IntentFilter("TopicsUpdatedNotification"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistered on every pause, whether or not onResume registered it.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.topicsUpdateReceiver);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard the search field may have opened before the screen goes away.
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        // Cancels pending Picasso requests carrying tag 101 so no image load completes into this
        // paused screen's views.
        Picasso.with(this.getActivity()).cancelTag(101);
    }

    private BroadcastReceiver topicsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SubsectionFragment.this.reloadData();
        }
    };

    private void reloadData()
    {
        // Visible groups of this section, ordered by sortOrder; the section's primary value is
        // concatenated straight into the where clause.
        this.groups = new Group().findList(Arrays.asList(new OrderClause("sortOrder", true)), "hidden = 0 AND sectionID = "+this.section.getPrimaryValue());

        List<Object> groupIds = new ArrayList<Object>();

        for(Group g : this.groups) {
            groupIds.add(g.getPrimaryValue());
        }

        // Visible topics of those groups ordered by name; for example group IDs 3 and 7 give the
        // clause groupID IN (3,7).
        this.topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND groupID IN (" + TextUtils.join(",", groupIds) + ")");

        // Re-applies the current search text so a reload keeps showing the same kind of list.
        this.filterItems();
    }

    private void filterItems() {
        // With an empty search only the group list is shown; Topics is still put first with a null
        // list so section order stays Topics then Groups, since Gson's LinkedTreeMap iterates in
        // insertion order.
        if(searchField.getText().toString().isEmpty())
        {
            Map<String, List<?>> sections = new LinkedTreeMap<>();
            sections.put("Topics", null);
            sections.put("Groups", this.groups);
            adapter.setSections(sections);
        }
        else
        {
            // Case-insensitive substring match: typing Foot becomes foot and keeps a topic named
            // Football, while groups are left out during a search.
            String searchTerm = searchField.getText().toString().toLowerCase();

            List<Topic> filteredTopics = new ArrayList<Topic>();

            for(Topic topic : this.topics)
            {
                if(topic.topic.toLowerCase().contains(searchTerm))
                    filteredTopics.add(topic);
            }

            Map<String, List<?>> sections = new LinkedTreeMap<>();
            sections.put("Topics", filteredTopics);
            sections.put("Groups", null);
            adapter.setSections(sections);
        }
    }

    private boolean isFavoritesMode()
    {
        // True for every mode except Standard, so Welcome counts too; in these modes tapping a
        // topic toggles its subscription instead of opening it.
        return this.mode != Mode.Standard;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke refilters the cached topics; no database query is run.
        this.filterItems();
    }

    @Override
    public void onClick(View v) {
        // Hands navigation to the welcome view, passing the host activity, which must be a
        // LeftMenuActivity.
        if(v == this.welcomeButton)
            welcomeView.navigateFromMenu((LeftMenuActivity) this.getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Whatever object the adapter returns for this position decides the action.
        Object item = adapter.getItem(position);

        if(item instanceof Group)
        {
            Group group = (Group) item;

            BrowseTopicsFragment listFragment = new BrowseTopicsFragment();
            listFragment.group = group;
            // Passes the current mode down so the group's topic screen is shown in the same mode.
            listFragment.mode = this.mode;

            this.replaceFragment(listFragment, "Group");
        }
        else if(item instanceof Topic)
        {
            Topic topic = (Topic) item;

            if(this.isFavoritesMode()) {
                topic.toggleSubscription();
                // Redraws the visible cells so they show the toggled subscription state.
                adapter.notifyDataSetChanged();

                if(mode == Mode.Welcome)
                    welcomeView.updateButtonLabels();
            }
            else
            {
                // Opens the topic's article feed in the shared fragment container and adds it to
                // the back stack so Back returns here; same steps as replaceFragment but with the
                // tag Section.
                FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

                ArticleListHost fragment = new ArticleListHost();
                fragment.mode = ArticleListHost.FeedType.Topic;
                fragment.selectedTopic = topic;

                transaction.replace(R.id.fragment_container, fragment, "Section");
                transaction.addToBackStack(null);

                transaction.commit();
            }

        }
    }

    // Section 0 holds the topic cells, the other section the group cells.
    private SectionedAdapter adapter = new SectionedAdapter() {

        @Override
        public View createView(int section, int item, View convertView) {
            if(item == 0)
                return TopicCell.inflate(getActivity().getLayoutInflater(), false);
            else
                return getActivity().getLayoutInflater().inflate(R.layout.cell_group, null);
        }

        @Override
        public CellItem createHolder(int section, int item, View view) {
            if(item == 0)
            {
                return TopicCell.create(view, isFavoritesMode(), SubsectionFragment.this.getActivity());
            }
            else
            {
                // Group cells look up their views once here and get the theme colour and light
                // font; bindCell then only fills in text and image.
                GroupViewHolder holder = new GroupViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.cell_group_icon);
                holder.title = (TextView) view.findViewById(R.id.cell_group_title);
                holder.disclosure = (ImageView) view.findViewById(R.id.cell_group_disclosure);
                holder.disclosure.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

                holder.title.setTypeface(FontUtils.getLightTypeface(SubsectionFragment.this.getActivity()));
                holder.title.setTextColor(ThemeColors.getPrimaryColor());

                return holder;
            }
        }

        @Override
        public void bindCell(int item, int section, int cellType, CellItem cellHolder, View convertView) {
            if(section == 0)
            {
                Topic object = (Topic) this.getItem(item);
                ((TopicCell) cellHolder).bindTopic(object, SubsectionFragment.this.getActivity(), convertView);
            }
            else
            {
                Group group = (Group) this.getItem(item);
                GroupViewHolder holder = (GroupViewHolder) cellHolder;

                holder.title.setText(group.groupName.toUpperCase());

                // Clears the icon first so a recycled cell does not keep the previous group's logo
                // while the new one loads.
                holder.icon.setImageDrawable(null);
                ImageLoader.loadImage(group.logo, true, holder.icon, SubsectionFragment.this.getActivity());

                // Gives accessibility services the upper-cased group name as the row's
                // description.
                convertView.setContentDescription(holder.title.getText());
            }
        }

        public boolean hasStickyHeaders() {
            return true;
        }
    };

    @Override
    public void onRefresh() {
        // Stops listening to the broadcast because the callback below reloads the list itself when
        // this refresh finishes.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(topicsUpdateReceiver);

        WebServiceHelper.getInstance().loadTopics(false, new WebServiceHelper.DoneCallback() {
            @Override
            public void onDone() {
                // Success path: re-query the database and stop the spinner.
                reloadData();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(boolean connectionError) {
                // Any onResult call stops the spinner and shows an error, a timeout message when
                // connectionError is true and a general refresh error otherwise.
                refreshLayout.setRefreshing(false);

                if(connectionError)
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, SubsectionFragment.this.getActivity());
                else
                    AppDelegate.showErrorDialog(R.string.global_refresh_error_title, R.string.global_refresh_error_message, SubsectionFragment.this.getActivity());
            }
        });
    }

    @Override
    public List<HashMap<String, String>> getApiRequests() {
        // Feeds showRequestsDialog: one entry labelled Get Topics URL when the helper has a topics
        // URL, otherwise an empty list, for which the dialog is not shown.
        List<HashMap<String, String>> requests = new ArrayList<>();

        String url = WebServiceHelper.getInstance().getTopicsUrl();

        if(url != null)
        {
            HashMap<String, String> topics = new HashMap<>();
            topics.put("Get Topics URL", url);
            requests.add(topics);
        }

        return requests;
    }

    /**
     * Holds one group cell's views, found once in createHolder and reused by bindCell.
     */
    private static class GroupViewHolder implements CellItem
    {
        public ImageView icon;
        public TextView title;
        public ImageView disclosure;
    }
}
