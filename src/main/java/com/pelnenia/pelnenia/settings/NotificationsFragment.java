/*
 * Shows a two-section list of notification switches: a fixed section with sound and vibrate
 * toggles stored in Preferences, and one row per visible, subscribed topic whose switch saves that
 * topic's notification flag and then refreshes push tags. loadTopics queries the topics and gives
 * the adapter either a flat list or an ordered map of sections. For each cell the adapter inflates
 * the layout, builds and styles a holder once, and then fills it in bindCell. When no topic
 * matches, the adapter gets the empty topic list instead of the sections, so the sound and vibrate
 * rows are not supplied either.
 */
package com.pelnenia.pelnenia.settings;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.fragments.base.BaseFragment;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.google.gson.internal.LinkedTreeMap;
import com.noticesoftware.PelneNia.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NotificationsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Assigned in onCreateView and read by loadTopics, so loadTopics can only run once the view
     * has been created.
     */
    public TextView emptyView;

    /**
     * Section 0 holds the sound and vibrate rows and section 1 the topics, matching the insertion
     * order of the map built in loadTopics.
     */
    private SectionedAdapter<NotificationViewHolder> adapter = new SectionedAdapter<NotificationViewHolder>() {

        @Override
        public View createView(int position, int section, View convertView) {
            // Both sections use the same cell layout and holder type; bindCell hides the icon
            // views for section 0 rows.
            return getActivity().getLayoutInflater().inflate(
                    R.layout.cell_notifications, null);
        }

        @Override
        public NotificationViewHolder createHolder(int position, int section,
                                                   View convertView) {
            NotificationViewHolder holder = new NotificationViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.cell_notification_icon);
            holder.title = (TextView) convertView
                    .findViewById(R.id.cell_notification_title);
            holder.toggle = (Switch) convertView
                    .findViewById(R.id.cell_notification_switch);
            holder.iconBackground = convertView
                    .findViewById(R.id.cell_notification_icon_background);

            // Styling is the same for every row, so it is applied once when the holder is created
            // rather than on each bind.
            holder.title.setTypeface(FontUtils
                    .getLightTypeface(getActivity()));
            holder.title.setTextColor(ThemeColors.getPrimaryColor());

            // The thumb is tinted by multiplying with the primary color, and the track is replaced
            // outright with the darker primary through SRC_IN.
            holder.toggle.getThumbDrawable().setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
            holder.toggle.getTrackDrawable().setColorFilter(ThemeColors.getDarkerPrimaryColor(), PorterDuff.Mode.SRC_IN);
            return holder;
        }

        @Override
        public void bindCell(int position, int section, int row,
                         NotificationViewHolder holder, View convertView) {
            // Recycled cells still carry the previous row's listener, and setChecked below would
            // fire it and write this row's value into the other row's preference or topic, so the
            // listener is removed first.
            holder.toggle.setOnCheckedChangeListener(null);
            // Row 0 is sound and any other row is vibrate. The section's strings "Sound" and
            // "Vibrate" only supply the row count, because the titles are set here.
            if (section == 0) {
                holder.icon.setVisibility(View.GONE);
                holder.iconBackground.setVisibility(View.GONE);
                if (row == 0) {
                    holder.title.setText("Notification Sounds");
                    holder.toggle.setChecked(Preferences
                            .isNotificationSoundEnabled());
                    holder.toggle
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView,
                                        boolean isChecked) {
                                    Preferences
                                            .setNotificationSoundEnabled(isChecked);
                                }
                            });
                } else {
                    holder.title.setText("Vibrate");
                    holder.toggle.setChecked(Preferences
                            .isNotificationVibrateEnabled());
                    holder.toggle
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView,
                                        boolean isChecked) {
                                    Preferences
                                            .setNotificationVibrateEnabled(isChecked);
                                }
                            });
                }

            } else {
                // Restored because a recycled cell may come from section 0, where these views were
                // hidden.
                holder.icon.setVisibility(View.VISIBLE);
                holder.iconBackground.setVisibility(View.VISIBLE);
                // getItem takes the flat list position, not the row within the section.
                final Topic item = (Topic) getItem(position);
                holder.title.setText(item.topic);
                holder.toggle.setChecked(item.notification);
                // Cleared so a recycled cell does not show another topic's logo while the new one
                // loads.
                holder.icon.setImageDrawable(null);
                int color = item.getDarkColorOrDefault();
                // When the topic yields 0, the theme primary color is used instead, so the circle
                // behind the icon always receives a color.
                if (color == 0) {
                    color = ThemeColors.getPrimaryColor();
                }
                ((GradientDrawable) holder.iconBackground.getBackground()).setColor(color);
                ImageLoader.loadImage(item.logo, true, holder.icon, (GradientDrawable) holder.iconBackground.getBackground(), getActivity());
                holder.toggle
                        .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // The listener captures the Topic bound at this point. It sets the
                                // flag, saves the row with update, and only then asks the push
                                // manager to send tag changes.
                                item.notification = isChecked;
                                item.update();
                                PushManager.getInstance().pushTagChanges();
                            }
                        });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle args) {
        View view = inflater.inflate(R.layout.fragment_notifications, null);

        emptyView = ((TextView) view
                .findViewById(R.id.notifications_no_favorite_text));
        emptyView.setTypeface(FontUtils.getBoldTypeface(getActivity()));

        listView = (ListView) view.findViewById(R.id.notifications_list);
        // Dividers are one pixel high and drawn in the theme primary color.
        listView.setDivider(new ColorDrawable(ThemeColors.getPrimaryColor()));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Runs after emptyView and the adapter are set up, because loadTopics uses both.
        loadTopics();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the hosting activity is a LeftMenuActivity; the title and tracking are
        // refreshed on every resume.
        AnalyticsTracker.trackScreen("Push Notifications");
        ((LeftMenuActivity) getActivity())
                .setNavTitleRes(R.string.fragment_notifications);
    }

    public void loadTopics() {
        // Selects topics that are not hidden, are subscribed and have a nonzero topicID, ordered
        // by the topic column.
        List<Topic> topics = new Topic()
                .findList(Arrays.asList(new OrderClause("topic", true)),
                        "hidden = 0 AND subscription == 1 AND topicID != 0");
        // The size is never negative, so this branch is taken only for an empty result.
        if (topics.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            adapter.setItems(topics);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            // Gson's LinkedTreeMap iterates in insertion order, so "Sound" becomes section 0 and
            // "Topics" section 1, as bindCell expects.
            Map<String, List<?>> sections = new LinkedTreeMap<String, List<?>>();
            sections.put("Sound", Arrays.asList("Sound", "Vibrate"));

            sections.put("Topics", topics);
            adapter.setSections(sections);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

    }

    /**
     * Caches the views that createHolder looks up, so bindCell does not search the view tree
     * again.
     */
    private static class NotificationViewHolder implements CellItem {
        public ImageView icon;
        public TextView title;
        public Switch toggle;
        public View iconBackground;
    }

}
