/*
 * Lists subscribed, non-hidden topics by name and lets the user choose one as the app color theme
 * with a switch on each row. Turning a switch on clears currentTheme on every other topic and
 * saves all the changes in one updateAll call. It then stores the chosen topic's display color in
 * Preferences as the app color, or null if no topic is chosen. reloadTopics then repaints the
 * action bar and rebinds the list, where each row re-reads the primary color.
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
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Holds the views of one row, looked up once in createHolder and reused by bindCell.
   */
  private static class ThemeViewHolder implements CellItem {

    public ImageView icon;
    public TextView title;
    public Switch toggle;
    public View iconBackground;

  }

  /**
   * Shown when the query returns no topics; it is hidden with INVISIBLE, so it still takes up its
   * layout space.
   */
  public TextView emptyView;

  private SectionedAdapter<ThemeViewHolder> adapter = new SectionedAdapter<ThemeViewHolder>() {

    @Override
    public View createView(int section, int row, final View convertView) {

      // A fresh row is inflated on each call with a null parent, so convertView is not reused and
      // the root's layout params are not taken from the list.
      View view = getActivity().getLayoutInflater().inflate(R.layout.cell_notifications, null);
      return view;

    }

    @Override
    public ThemeViewHolder createHolder(int section, int row, final View convertView) {

      ThemeViewHolder holder = new ThemeViewHolder();

      holder.icon = (ImageView) convertView.findViewById(R.id.cell_notification_icon);
      holder.title = (TextView) convertView.findViewById(R.id.cell_notification_title);
      holder.toggle = (Switch) convertView.findViewById(R.id.cell_notification_switch);
      holder.iconBackground = convertView.findViewById(R.id.cell_notification_icon_background);

      holder.title.setTypeface(FontUtils.getLightTypeface(getActivity()));
      holder.title.setTextColor(ThemeColors.getPrimaryColor());

      // MULTIPLY tints the thumb over its existing pixels, while SRC_IN replaces the track color
      // but keeps its alpha shape.
      holder.toggle.getThumbDrawable().setColorFilter(ThemeColors.getPrimaryColor(),
          PorterDuff.Mode.MULTIPLY);
      holder.toggle.getTrackDrawable().setColorFilter(ThemeColors.getDarkerPrimaryColor(),
          PorterDuff.Mode.SRC_IN);

      return holder;

    }

    @Override
    public void bindCell(int position, int section, int row, final ThemeViewHolder holder,
        final View convertView) {

      // Colors are applied again on every bind because the primary color can change after the
      // holder was made, when a theme switch is flipped.
      holder.title.setTextColor(ThemeColors.getPrimaryColor());

      holder.toggle.getThumbDrawable().setColorFilter(ThemeColors.getPrimaryColor(),
          PorterDuff.Mode.MULTIPLY);
      holder.toggle.getTrackDrawable().setColorFilter(ThemeColors.getDarkerPrimaryColor(),
          PorterDuff.Mode.SRC_IN);

      final Topic item = (Topic) getItem(position);
      holder.title.setText(item.topic);
      // A recycled row still holds the previous topic's listener, so it is cleared before setChecked.
      holder.toggle.setOnCheckedChangeListener(null);
      holder.toggle.setChecked(item.currentTheme);

      // Cleared so that a reused row starts without the previous topic's logo.
      holder.icon.setImageDrawable(null);

      Integer color = item.getDarkColorOrDefault();

      // A zero color counts as unset and is replaced by the theme primary color.
      if (color == 0) {
        color = ThemeColors.getPrimaryColor();
      }

      // The icon background must be a GradientDrawable, or this cast throws.
      GradientDrawable gradient = (GradientDrawable) holder.iconBackground
          .getBackground();
      gradient.setColor(color);

      ImageLoader.loadImage(item.logo, true, holder.icon,
          (GradientDrawable) holder.iconBackground.getBackground(), getActivity());

      holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        // When the switch is turned off, only this topic is saved as not current, so no topic
        // stays chosen and the app color is set to null.
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

          // Only one topic can be the current theme, so clear the others first
          final List<Topic> changeList = new ArrayList<Topic>();
          if (isChecked) {

            List<Topic> topics = new Topic().findAllWhere("currentTheme == 1");
            for (Topic topic : topics) {
              topic.currentTheme = false;
              changeList.add(topic);
            }

          }
          item.currentTheme = isChecked;

          changeList.add(item);
          // Saves the cleared topics and this one together in a single call.
          item.updateAll(changeList);

          // Reads the stored state again rather than using isChecked, so the database decides
          // which color becomes the app color.
          Topic topic = (Topic) new Topic().findFirstWhere("currentTheme == 1");
          if (topic != null) {
            Preferences.setAppColor(topic.getDisplayColor());
          } else {
            Preferences.setAppColor(null);
          }

          // Rebinding resets every switch from its stored currentTheme, which turns off the
          // previously chosen row on screen.
          reloadTopics();

        }
      });

    }

  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Reuses the notifications layout and its view ids for this screen.
    View view = inflater.inflate(R.layout.fragment_notifications, null);

    emptyView = (TextView) view.findViewById(R.id.notifications_no_favorite_text);
    emptyView.setTypeface(FontUtils.getBoldTypeface(getActivity()));

    listView = (ListView) view.findViewById(R.id.notifications_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    reloadTopics();

    return view;

  }

  @Override
  public void onResume() {
    super.onResume();

    AnalyticsTracker.trackScreen("Theme");
    ((LeftMenuActivity) getActivity()).setNavTitleRes(R.string.fragment_theme);

  }

  public void reloadTopics() {
    getActivity().getActionBar()
        .setBackgroundDrawable(new ColorDrawable(ThemeColors.getPrimaryColor()));
    getActivity().getActionBar().setDisplayShowTitleEnabled(false);
    getActivity().getActionBar().setDisplayShowTitleEnabled(true);

    // Only topics with hidden = 0 and subscription == 1 are listed, ordered by the topic column.
    List<Topic> topics = new Topic().findList(
        Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND subscription == 1");

    // size() is never negative, so this branch is the empty case.
    if (topics.size() <= 0) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.INVISIBLE);
    }

    adapter.setItems(topics);

  }

  /**
   * Row clicks do nothing; all changes go through each row's switch.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  }

}
