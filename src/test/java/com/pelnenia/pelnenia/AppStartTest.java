package com.pelnenia.pelnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.browse.BrowseSectionsFragment;
import com.pelnenia.pelnenia.browse.BrowseTopicsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchShowsTheWelcomeBrowseScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppDelegate);

        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof BrowseSectionsFragment);
        assertEquals(BrowseTopicsFragment.Mode.Welcome, ((BrowseSectionsFragment) shown).mode);

        assertSame(activity.navTitleButton, activity.getActionBar().getCustomView().findViewById(R.id.nav_bar_title));
        assertEquals(View.VISIBLE, activity.navTitleButton.getVisibility());
        assertEquals(activity.getString(R.string.browse_welcome_title), activity.navTitleButton.getText().toString());
    }
}
