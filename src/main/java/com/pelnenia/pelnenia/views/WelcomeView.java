/*
 * Welcome panel whose labels and tap destination depend on how many topics the user subscribes to.
 * setupView binds the child views and must run before updateButtonLabels, which writes to them.
 * updateButtonLabels and navigateFromMenu both choose between favorites and another main
 * navigation entry. Both use hasEnoughSubscriptions and findMainNavSetting, which query the
 * database on every call.
 */
package com.pelnenia.pelnenia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavonix.database.modelobjects.OrderClause;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.FontUtils;
import com.noticesoftware.PelneNia.R;

import java.util.Arrays;
import java.util.List;

public class WelcomeView extends RelativeLayout {
    private TextView noThanksView;
    private TextView skipView;
    private Button actionButton;

    public WelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expects the welcome layout's children to be inflated already, since it looks them up by id.
     */
    public void setupView(Context context) {
        this.noThanksView = (TextView) findViewById(R.id.welcome_no_thanks);
        this.skipView = (TextView) findViewById(R.id.welcome_skip);
        this.actionButton = (Button) findViewById(R.id.welcome_button);

        this.noThanksView.setTypeface(FontUtils.getBoldTypeface(context));
        this.skipView.setTypeface(FontUtils.getLightTypeface(context));
        this.updateButtonLabels();
    }

    public void setViewVisible(boolean visible) {
        if (visible) {
            this.setVisibility(View.VISIBLE);
        }
        else {
            this.setVisibility(View.GONE);
        }
    }

    public boolean hasEnoughSubscriptions() {
        Topic topic = new Topic();
        // Counts topics that are neither hidden nor unsubscribed; for example, 2 such topics gives
        // false and 3 or more gives true.
        Integer count = topic.countWhere("hidden = 0 AND subscription = 1");
        return (count >= 3);
    }

    public void updateButtonLabels() {
        String skipText;

        // With enough subscriptions the labels point to favorites. Otherwise they name the first
        // eligible main-nav entry, or the favorites label when there is none.
        if (hasEnoughSubscriptions()) {
            this.noThanksView.setText(AppDelegate.getAppContext().getText(R.string.browse_welcome_save));
            this.skipView.setText(AppDelegate.getAppContext().getText(R.string.browse_welcome_favorites));
            this.actionButton.setContentDescription("Go To Favorites");
        }
        else {
            this.noThanksView.setText(AppDelegate.getAppContext().getText(R.string.browse_welcome_no_thanks));
            skipText = AppDelegate.getAppContext().getString(R.string.left_menu_favorites);

            Setting mainNavItem = this.findMainNavSetting();
            if (mainNavItem != null) {
                skipText = mainNavItem.name;
            }

            // A name such as "News" becomes "news" before it is inserted into the no-favorites
            // format string.
            skipText = skipText.toLowerCase();
            skipText = String.format(AppDelegate.getAppContext().getString(R.string.browse_welcome_no_favorites), skipText);
            this.skipView.setText(skipText);
            this.actionButton.setContentDescription("Go To Trending");
        }
    }

    /**
     * Returns the first mainnav setting, in sortOrder order, whose type is not favorites, browse,
     * video or nearby. Returns null when none qualifies or the list is null. The group name is
     * compared in lower case, so "MainNav" also matches.
     */
    public Setting findMainNavSetting() {
        Setting settingModel = new Setting();

        String query = "lower(settingsGroup) == \"mainnav\"";
        OrderClause order = new OrderClause("sortOrder", true);
        List<Setting> settings = settingModel.findList(Arrays.asList(order), query);
        if (settings != null) {
            for (Setting setting : settings) {
                if (! setting.isType(Setting.getFavoritesKey())
                        && ! setting.isType(Setting.getBrowseKey())
                        && ! setting.isType(Setting.getVideoKey())
                        && ! setting.isType(Setting.getNearbyKey())
                        ) {
                    return setting;
                }
            }
        }

        return null;
    }

    /**
     * Takes the same branch as updateButtonLabels, so the destination matches the label shown;
     * with no eligible main-nav entry it falls back to favorites.
     */
    public void navigateFromMenu(LeftMenuActivity navActivity) {
        if (this.hasEnoughSubscriptions()) {
            navActivity.showFavorites();
        }
        else {
            Setting mainNavItem = this.findMainNavSetting();
            if (mainNavItem != null) {
                navActivity.openSetting(mainNavItem);
            }
            else {
                navActivity.showFavorites();
            }
        }
    }
}
