/*
 * Tests of the migration of legacy favorites kept in default SharedPreferences under the
 * fan_*_combined keys. The legacy data must become topic subscriptions plus a "Before V5" restore
 * point. A run that cannot load the topic mapping must leave the migration pending and finish it
 * on a later resume. Without legacy data, the migration must be marked done.
 * Preferences.isFiveMigrationPending() is the flag each test awaits or checks.
 */
package com.pelnenia.pelnenia.util;

import static com.pelnenia.pelnenia.settings.RestoreTest.subscribed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void legacyFavoritesBecomeARestorePointAndSubscriptions() {
        // The legacy lists hold comma-separated blog ids 12 and 15, the tag "celtics", and 12 as
        // the only push id; these keys make the migration pending.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fan_idlist_combined", "12,15")
                .putString("fan_taglist_combined", "celtics")
                .putString("fan_pushidlist_combined", "12")
                .apply();
        assertTrue(Preferences.isFiveMigrationPending());

        // The screen is locked and unlocked while the migration runs.
        Robolectric.buildActivity(LeftMenuActivity.class).setup().pause().resume();
        ApiStandIn.await(() -> !Preferences.isFiveMigrationPending());
        // Only one topic ends with "+"; the next test, which has no tag, ends without 201.
        assertEquals(Arrays.asList("103+", "104", "201"), subscribed());
        RestoreItem legacy = RestoreHelper.getRestoreItems().get(0);
        assertEquals("Before V5", legacy.getDisplayName());
        // The "Before V5" point is first and keeps the raw legacy blog ids.
        assertEquals(Arrays.asList("12", "15"), legacy.favoriteBlogIds);

        // The progress dialog shown meanwhile is one, and it is gone once the migration reports back.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        // No dialog is still showing once the migration reports back.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aMigrationLeftPendingFinishesOnALaterLoadPastAutomaticPoints() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fan_idlist_combined", "12,15")
                .putString("fan_pushidlist_combined", "12")
                .apply();
        // The topic mapping cannot be loaded, so the first run leaves the migration pending.
        Path mapping = api.data.resolve("topic_mapping.json");
        // With the mapping file moved away, the topics still load, but the migration stays
        // pending.
        Path aside = Files.move(mapping, api.data.resolve("mapping.aside"));
        ActivityController<LeftMenuActivity> app = Robolectric.buildActivity(LeftMenuActivity.class).setup();
        ApiStandIn.await(() -> WebServiceHelper.getInstance().topicsLoaded);
        assertTrue(Preferences.isFiveMigrationPending());

        // The return from the background saves an automatic point of the favorites chosen since,
        // then loads the topics again.
        Screens.topic("201").toggleSubscription();
        Files.move(aside, mapping);
        app.pause().saveInstanceState(new Bundle()).stop().start().resume();
        ApiStandIn.await(() -> !Preferences.isFiveMigrationPending());
        // The result holds only the migrated favorites; 201 chosen in between is not kept as a
        // subscription.
        assertEquals(Arrays.asList("103+", "104"), subscribed());
    }

    @Test
    public void withoutLegacyDataTheMigrationIsMarkedDone() {
        Screens.launch();
        // With no legacy keys, the first launch clears the pending flag and creates no restore
        // point or subscription.
        assertFalse(Preferences.isFiveMigrationPending());
        assertTrue(RestoreHelper.getRestoreItems().isEmpty());
        assertEquals(0, (int) new Topic().countWhere("subscription = 1"));
    }
}
