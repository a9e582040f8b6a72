package com.pelnenia.pelnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;
import com.pelnenia.pelnenia.database.modelobjects.Section;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void firstLaunchShowsTheWelcomeBrowseScreenWithTheLoadedSections() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppDelegate);

        // The API answers only once the screen is up, so the screen is seen waiting for it.
        api.server.stop();
        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof BrowseSectionsFragment);
        assertEquals(BrowseTopicsFragment.Mode.Welcome, ((BrowseSectionsFragment) shown).mode);
        SwipeRefreshLayout spinner = shown.getView().findViewById(R.id.browse_sections_refreshControl);
        assertTrue(spinner.isRefreshing());

        assertSame(activity.navTitleButton, activity.getActionBar().getCustomView().findViewById(R.id.nav_bar_title));
        assertEquals(View.VISIBLE, activity.navTitleButton.getVisibility());
        assertEquals(activity.getString(R.string.browse_welcome_title), activity.navTitleButton.getText().toString());

        api.startServer();
        WebServiceHelper.getInstance().loadSettings(true, false, null);
        ApiStandIn.await(() -> WebServiceHelper.getInstance().topicsLoaded);
        assertFalse(spinner.isRefreshing());
        ListAdapter rows = ((BrowseSectionsFragment) shown).listView.getAdapter();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Section) {
                View row = rows.getView(i, null, ((BrowseSectionsFragment) shown).listView);
                sections.add(((TextView) row.findViewById(R.id.cell_section_title)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("NEARBY", "TRENDING", "NFL", "NBA", "NCAA FOOTBALL"), sections);
    }
}
