/*
 * Holds the views of one topic or favourites list row and colours them for a topic, a selected
 * topic or a setting. inflate picks the layout. create looks up the views once and hides either
 * the disclosure arrow or the favourite star. The bind methods can then be called repeatedly on
 * the same cell to set the title, colours, logo and accessibility text.
 */
package com.pelnenia.pelnenia.cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.adapters.CellItem;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.util.FontUtils;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.noticesoftware.PelneNia.R;

public class TopicCell implements CellItem {
    public ImageView logo;
    public ImageView disclosure;
    public ImageView favorite;
    public TextView title;
    public View selectedBar;
    public View iconBackground;

    /**
     * Inflating with no parent means the layout parameters of the XML root are ignored.
     */
    public static View inflate(LayoutInflater inflater, Boolean isFavorites) {
        if (isFavorites) {
            return inflater.inflate(R.layout.cell_favorites, null);
        }
        return inflater.inflate(R.layout.cell_topic, null);
    }

    public static TopicCell create(
            View view,
            Boolean isFavorite,
            Context context
            ) {
        TopicCell cell = new TopicCell();

        cell.logo = (ImageView) view.findViewById(R.id.cell_topic_icon);
        cell.title = (TextView) view.findViewById(R.id.cell_topic_title);
        cell.disclosure = (ImageView) view.findViewById(R.id.cell_topic_disclosure);
        cell.favorite = (ImageView) view.findViewById(R.id.cell_topic_favorite);
        cell.selectedBar = view.findViewById(R.id.cell_topic_selected);
        cell.iconBackground = view.findViewById(R.id.cell_topic_icon_background);

        cell.title.setTypeface(FontUtils.getLightTypeface(context));
        cell.title.setTextColor(ThemeColors.getPrimaryColor());

        // Both hiding steps depend on the disclosure view, so in a layout without it the favourite
        // star stays visible whatever isFavorite is.
        if (cell.disclosure != null) {
            cell.disclosure.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

            if (isFavorite) {
                cell.disclosure.setVisibility(View.GONE);
            } else {
                cell.favorite.setVisibility(View.GONE);
            }
        }

        return cell;
    }

    public void bindTopic(Topic topic, Context context, View v) {
        this.title.setText(topic.topic);

        // A result of 0, which is fully transparent in ARGB, is treated as no colour and replaced
        // by the theme colour.
        int color = topic.getDarkColorOrDefault();

        if (color == 0) {
            color = ThemeColors.getPrimaryColor();
        }

        // Clearing first keeps a reused cell from showing the previous topic's logo while the new
        // one loads.
        this.logo.setImageDrawable(null);
        ((GradientDrawable) this.iconBackground.getBackground()).setColor(color);

        // The background keeps the topic colour until the load succeeds, when ImageLoader repaints
        // it with topicIconColor.
        ImageLoader.loadImage(topic.logo, true, this.logo, ((GradientDrawable) this.iconBackground.getBackground()), context);

        // The star tint and its accessibility label both follow the subscription flag, for example
        // "Soccer Favorite" or "Soccer Not Favorite".
        if(topic.subscription) {
            this.favorite.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            this.favorite.setContentDescription(this.title.getText() + " Favorite");
        } else {
            this.favorite.setColorFilter(context.getResources().getColor(R.color.notFavoriteColor), PorterDuff.Mode.SRC_IN);
            this.favorite.setContentDescription(this.title.getText() + " Not Favorite");
        }

        v.setContentDescription(this.title.getText());
    }

    public void bindTopicSelected(Topic topic, Boolean isSelected, Context context, View view) {
        this.title.setText(topic.topic);

        int color = topic.getDarkColorOrDefault();

        if (color == 0) {
            color = ThemeColors.getPrimaryColor();
        }

        // A selected row shows the bar and tints the title with the topic colour. An unselected
        // row uses the theme colour and makes the bar INVISIBLE, which keeps its space in the
        // layout.
        if (isSelected) {
            this.title.setTextColor(color);
            this.selectedBar.setBackgroundColor(color);
            this.selectedBar.setVisibility(View.VISIBLE);
        } else {
            this.title.setTextColor(ThemeColors.getPrimaryColor());
            this.selectedBar.setVisibility(View.INVISIBLE);
        }

        this.logo.setImageDrawable(null);
        ((GradientDrawable) this.iconBackground.getBackground()).setColor(color);

        // Unlike bindTopic, this loads the logo without the icon transformation.
        ImageLoader.loadImage(topic.logo, false, this.logo, ((GradientDrawable) this.iconBackground.getBackground()), context);

        view.setContentDescription(this.title.getText());
    }

    public void bindSetting(Setting setting, Boolean isSelected, String defaultText, Context context, View view) {
        int color = ThemeColors.getPrimaryColor();


        // Both branches use the theme colour for the title and logo, so only the bar marks the
        // selection.
        if (isSelected) {
            this.title.setTextColor(color);
            this.selectedBar.setBackgroundColor(color);
            this.selectedBar.setVisibility(View.VISIBLE);
            this.logo.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            this.title.setTextColor(color);
            this.selectedBar.setVisibility(View.INVISIBLE);
            this.logo.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Setting rows get a transparent icon background, and the null drawable passed to the load
        // below means it is never recoloured.
        this.iconBackground.setBackgroundColor(0);
        this.logo.setImageDrawable(null);

        // A setting with defaultText gives favorites_all formatted with the setting's name, and a
        // setting alone gives its name. defaultText alone gives favorites_all with that text, and
        // neither gives an empty title.
        if (setting != null) {
            if (defaultText != null) {
                this.title.setText(String.format(context.getString(R.string.favorites_all), setting.name));
            } else {
                this.title.setText(setting.name);
            }

            ImageLoader.loadImage(setting.logo, false, this.logo, null, context);
        } else if (defaultText != null) {
            this.title.setText(String.format(context.getString(R.string.favorites_all), defaultText));
        } else {
            this.title.setText("");
        }

        view.setContentDescription(this.title.getText());
    }
}
