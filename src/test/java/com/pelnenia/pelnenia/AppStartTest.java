/*
 * Checks the first launch against the rule's server. After Screens.launch, the shown fragment is
 * the sections browser in Welcome mode with its refresh spinner stopped. The action bar's custom
 * title shows the welcome title, and the list's Section rows carry the expected titles in order.
 */
package com.pelnenia.pelnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.database.modelobjects.Section;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void firstLaunchShowsTheWelcomeBrowseScreenWithTheLoadedSections() {
        // The app's start loads the settings and then the topics.
        LeftMenuActivity activity = Screens.launch();
        Fragment shown = Screens.shown(activity);
        assertTrue(shown instanceof BrowseSectionsFragment);
        assertEquals(BrowseTopicsFragment.Mode.Welcome, ((BrowseSectionsFragment) shown).mode);
        SwipeRefreshLayout spinner = shown.getView().findViewById(R.id.browse_sections_refreshControl);
        // A spinner still running would mean loading hadn't finished.
        assertFalse(spinner.isRefreshing());

        // Confirms navTitleButton is the very view inside the action bar's custom view, not a
        // separate copy.
        assertSame(activity.navTitleButton, activity.getActionBar().getCustomView().findViewById(R.id.nav_bar_title));
        assertEquals(View.VISIBLE, activity.navTitleButton.getVisibility());
        assertEquals(activity.getString(R.string.browse_welcome_title), activity.navTitleButton.getText().toString());

        ListAdapter rows = ((BrowseSectionsFragment) shown).listView.getAdapter();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only rows whose item is a Section count; headers and any other rows are skipped.
            if (rows.getItem(i) instanceof Section) {
                // Each row is built fresh with a null convertView and read through its section
                // title view.
                View row = rows.getView(i, null, ((BrowseSectionsFragment) shown).listView);
                sections.add(((TextView) row.findViewById(R.id.cell_section_title)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("NEARBY", "TRENDING", "NFL", "NBA", "NCAA FOOTBALL"), sections);
    }
}
