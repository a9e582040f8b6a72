package com.pelnenia.pelnenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void legacyFavoritesBecomeARestorePointAndSubscriptions() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fan_idlist_combined", "12,15")
                .putString("fan_taglist_combined", "celtics")
                .putString("fan_pushidlist_combined", "12")
                .apply();
        assertTrue(Preferences.isFiveMigrationPending());

        Screens.launch();
        ApiStandIn.await(() -> !Preferences.isFiveMigrationPending());
        List<String> subscribed = new ArrayList<>();
        for (Object topic : new Topic().findList(null, "subscription = 1 ORDER BY topicID")) {
            subscribed.add(((Topic) topic).topicID + (((Topic) topic).notification ? "+" : ""));
        }
        assertEquals(Arrays.asList("103+", "104", "201"), subscribed);
        RestoreItem legacy = RestoreHelper.getRestoreItems().get(0);
        assertEquals("Before V5", legacy.getDisplayName());
        assertEquals(Arrays.asList("12", "15"), legacy.favoriteBlogIds);

        // The progress dialog shown meanwhile is gone once the migration reports back.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutLegacyDataTheMigrationIsMarkedDone() {
        Screens.launch();
        assertFalse(Preferences.isFiveMigrationPending());
        assertTrue(RestoreHelper.getRestoreItems().isEmpty());
        assertEquals(0, (int) new Topic().countWhere("subscription = 1"));
    }
}
