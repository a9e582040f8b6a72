/*
 * Builds the sections of the side menu for the current feed type and binds each row with its
 * selection highlight. Callers set section, settingGroup, selectedTopic, selectedSetting and
 * filterText, then call loadMenu, which queries Topic or Setting rows and hands them to
 * setSections. Each menu except the empty one starts with an All section; apart from the
 * single-topic case, its one item comes from getSectionItem. bindCell decides which row looks
 * selected by comparing items by identity with the selected topic or setting. View type 2 is a
 * footer row whose views are set up only when its holder is created.
 */
package com.pelnenia.pelnenia.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.adapters.CellItem;
import com.quavonix.adapters.SectionedAdapter;
import com.quavonix.database.modelobjects.OrderClause;
import com.quavonix.util.Clock;
import com.pelnenia.pelnenia.cells.TopicCell;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.article.ArticleListHost.FeedType;
import com.pelnenia.pelnenia.util.FontUtils;
import com.google.gson.internal.LinkedTreeMap;
import com.noticesoftware.PelneNia.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LeftMenuAdapter extends SectionedAdapter 
{
	public String filterText;
	
	public Topic selectedTopic;
	public Setting selectedSetting;
	
	/**
	 * Decides which query loadMenu runs; defaults to the favorites menu.
	 */
	public FeedType section = FeedType.Favorites;
	public Setting settingGroup;
	
	public List<Topic> topics;
	
	Context context;
	LayoutInflater inflater;
	
	public LeftMenuAdapter(Context context, LayoutInflater inflater)
	{	
		this.context = context;
		this.inflater = inflater;
	}
	
	public void loadMenu()
	{
		Map<String, List<?>> dict = new LinkedTreeMap<String, List<?>>();
		
		if(section == FeedType.Nearby)
		{
			// Each topic query skips hidden topics and orders by the topic column; topics stays
			// null for the setting, single-topic and empty menus.
			topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND nearby = 1");
			
			// Arrays.asList with one Object argument yields a one-item list, even when
			// getSectionItem returns null.
			dict.put("All", Arrays.asList(getSectionItem()));
			dict.put("Topics", topics);
			setSections(dict);
		}
		else if(section == FeedType.Favorites)
		{
			topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND subscription = 1");
			
			dict.put("All", Arrays.asList(getSectionItem()));
			dict.put("Topics", topics);
			// Only the Favorites and Video menus add the Footer section, which supplies the footer
			// row.
			dict.put("Footer", Arrays.asList("Footer"));
			
			setSections(dict);
		}
		else if(section == FeedType.Video)
		{
			topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND subscription = 1");
			
			dict.put("All", Arrays.asList(getSectionItem()));
			dict.put("Topics", topics);
			dict.put("Footer", Arrays.asList("Footer"));
			
			setSections(dict);
		}
		else if(section == FeedType.Trending)
		{
			// Lists only trending topics whose showing window covers the current time, compared as
			// millisecond timestamps.
			topics = new Topic().findList(Arrays.asList(new OrderClause("topic", true)), "hidden = 0 AND trending = 1 AND startShowing <= " + new Clock().now().getTime() + " AND endShowing >= " + Clock.getInstance().now().getTime());
			
			dict.put("All", Arrays.asList(getSectionItem()));
			dict.put("Topics", topics);
			setSections(dict);
		}
		else if(section == FeedType.Setting)
		{
			topics = null;
			// Needs a non-null settingGroup. Spaces are removed, the name is lowercased and double
			// quotes are doubled so it fits inside the quoted literal. Example: a group named
			// Sports News matches settingsGroup values equal to secondarynav_sportsnews, ignoring
			// case.
			String groupName = settingGroup.name.replace(" ", "").toLowerCase().replace("\"", "\"\"");
			List<Setting> settings = new Setting().findList(Arrays.asList(new OrderClause("sortOrder", true)), "lower(settingsGroup) == \"secondarynav_" + groupName + "\"");
			
			dict.put("All", Arrays.asList(getSectionItem()));
			dict.put("Settings", settings);
			setSections(dict);
		}
		else if(selectedTopic != null)
		{
			topics = null;
			// A selected topic with no matching feed type shows an empty All section followed by
			// just that topic.
			dict.put("All", null);
			dict.put("Topics", Arrays.asList(selectedTopic));
			setSections(dict);
		}
		else
		{
			topics = null;
			// With no feed type matched and no topic selected, the menu is emptied.
			setItems((List<?>)null);
		}
	}
	
	/**
	 * A non-null settingGroup is checked before the feed type: the result is null when the group
	 * has a secondary nav, otherwise the group itself. For the four feed types, the result is the
	 * Setting found by that type's key, or the plain type name when none exists.
	 */
	private Object getSectionItem() 
	{
		
		if(settingGroup != null)
		{
			if(settingGroup.findSecondaryNav() != null)
				return null;
			else
				return settingGroup;
		}
		if(section == FeedType.Nearby)
		{
			Setting setting = Setting.buildWhere(Setting.getNearbyKey());
			return setting == null ? "Nearby" : setting;
		}
		else if(section == FeedType.Favorites)
		{
			Setting setting = Setting.buildWhere(Setting.getFavoritesKey());
			return setting == null ? "Favorites" : setting;
		}
		else if(section == FeedType.Trending)
		{
			Setting setting = Setting.buildWhere(Setting.getTrendingKey());
			return setting == null ? "Trending" : setting;
		}
		else if(section == FeedType.Video)
		{
			Setting setting = Setting.buildWhere(Setting.getVideoKey());
			return setting == null ? "Video" : setting;
		}
		return null;
	}

	/**
	 * Localized title handed to the All row when it is bound; null for other section values.
	 */
	private String getSectionTitle() 
	{
		if(section == FeedType.Nearby)
		{
			return context.getString(R.string.left_menu_nearby);
		}
		else if(section == FeedType.Favorites)
		{
			return context.getString(R.string.left_menu_favorites);
		}
		else if(section == FeedType.Trending)
		{
			return context.getString(R.string.left_menu_trending);
		}
		else if(section == FeedType.Video)
		{
			return context.getString(R.string.left_menu_video);
		}
		return null;
	}

	@Override
	public View createView(int sectionIndex, int viewType, View convertView) 
	{
		if(viewType == 2)
			return inflater.inflate(R.layout.cell_right_footer, null);
		
		return TopicCell.inflate(inflater, true);
	}

	@Override
	public CellItem createHolder(int sectionIndex, int viewType, View convertView) 
	{
		if(viewType == 2)
		{
			MenuViewHolder holder = new MenuViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.cell_right_footer_icon);
			holder.title = (TextView) convertView.findViewById(R.id.cell_right_footer_title);
			// SRC_IN tints the footer icon in the settings colour wherever the icon is opaque.
			holder.icon.setColorFilter(context.getResources().getColor(R.color.settings), PorterDuff.Mode.SRC_IN);
			holder.title.setTypeface(FontUtils.getLightTypeface(context));
			return holder;
		}
		else
			return TopicCell.create(convertView, false, context);
	}
	
	private static class MenuViewHolder implements CellItem
	{
		public ImageView icon;
		public TextView title;
	}

	@Override
	public void bindCell(int position, int viewType, int sectionIndex, CellItem cell, View convertView) 
	{
		// Footer rows are not bound here; their text and icon are fixed when the holder is
		// created.
		if(viewType != 2)
		{
			TopicCell topicCell = (TopicCell) cell;
			
			if(viewType == 1)
			{
				Object item = this.getItem(position);
				if(item instanceof Topic)
				{
					Topic topic = (Topic) item;
					// Selection is by identity, so a Topic equal in content but loaded by another
					// query is not highlighted; any filter text clears every highlight.
					boolean selected = (selectedTopic == topic && (filterText == null || filterText.isEmpty()));
					topicCell.bindTopicSelected(topic, selected, context, convertView);
				}
				else
				{
					Setting setting = (Setting) item;
					boolean selected = (selectedSetting == setting && (filterText == null || filterText.isEmpty()));
					topicCell.bindSetting(setting, selected, null, context, convertView);
				}
			}
			else
			{
				Object item = this.getItem(position);
				if(item instanceof Setting)
				{
					Setting setting = (Setting) item;
					// In the All row, a Setting item is highlighted when it is the selected
					// setting or when neither a setting nor a topic is selected.
					boolean settingSelected = selectedSetting == setting || (selectedSetting == null && selectedTopic == null);
					settingSelected = settingSelected && (filterText == null || filterText.isEmpty());
					topicCell.bindSetting(setting, settingSelected, getSectionTitle(), context, convertView);
				}
				else
				{
					// A fallback string or null item is highlighted whenever no topic is selected,
					// even if a setting is.
					boolean selected = (selectedTopic == null && (filterText == null || filterText.isEmpty()));
					topicCell.bindSetting(null, selected, getSectionTitle(), context, convertView);
				}
			}
			// Appends a suffix to whatever description the cell binding has set.
			convertView.setContentDescription(convertView.getContentDescription() + " Right Menu Cell");
		}
	}

	@Override
	public boolean usesViewTypes() 
	{
		return true;
	}

}
