/*
 * Tests of the settings screens. The rows must open their screens, and the support browser's URL
 * must carry app, platform, version and push id parameters. Pull-to-refresh must reload the
 * settings or show an error dialog. The notification switches must store the sound and vibrate
 * choices and a topic's notification flag and push tag. At most one subscribed topic may be the
 * current theme, and it sets the primary colour. toggle() reaches a row's switch by asking the
 * adapter for a fresh row view.
 */
package com.pelnenia.pelnenia.settings;

import static com.pelnenia.pelnenia.Screens.rows;
import static com.pelnenia.pelnenia.Screens.menu;
import static com.pelnenia.pelnenia.Screens.shown;
import static com.pelnenia.pelnenia.Screens.tap;
import static com.pelnenia.pelnenia.Screens.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.ThemeColors;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    static Switch toggle(ListView list, int row) {
        // Passing null as convertView builds a new row bound to that position; checking its switch
        // goes through the row's listener, which the tests rely on.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.cell_notification_switch);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        LeftMenuActivity activity = Screens.launch();
        SettingsFragment settings = (SettingsFragment) menu(activity, "Settings");
        // The empty string is a blank separator row, and the last row shows the app version and
        // build.
        assertEquals(Arrays.asList("Notifications", "Theme", "Support", "Restore Favorites", "", "[Version 5.4.11 (1278)]"), rows(settings.listView));

        String[][] targets = {{"Notifications", "NotificationsFragment"}, {"Theme", "ThemeFragment"}, {"Restore Favorites", "RestoreFragment"}};
        for (String[] target : targets) {
            tap(settings.listView, target[0]);
            assertEquals(target[1], shown(activity).getClass().getSimpleName());
            // Going back returns to settings before the next row is tapped.
            activity.onBackPressed();
        }

        tap(settings.listView, "Support");
        WebBrowserFragment browser = (WebBrowserFragment) shown(activity);
        // The support URL is read from the WebView's last loaded URL.
        Uri support = Uri.parse(shadowOf((android.webkit.WebView) browser.getView().findViewById(R.id.browser_web)).getLastLoadedUrl());
        assertEquals("/app-support/", support.getPath());
        assertEquals("en", support.getQueryParameter("lang"));
        assertEquals("PelneNia", support.getQueryParameter("app_name"));
        assertEquals("Android", support.getQueryParameter("app_platform"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), support.getQueryParameter("app_platform_version"));
        assertEquals("5.4.11 (1278)", support.getQueryParameter("app_version"));
        assertEquals(PushManager.getUserId(), support.getQueryParameter("push_player_id"));
        assertEquals("Support", activity.navTitleButton.getText().toString());
    }

    @Test
    public void pullToRefreshReloadsTheSettingsOrShowsTheError() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        SettingsFragment settings = (SettingsFragment) menu(activity, "Settings");
        // The served settings.json is edited so a reload shows "Help" in place of "Support"; the
        // refresh is asynchronous, so the test awaits the new row.
        api.edit("settings.json", json -> json.replace("\"Support\"", "\"Help\""));
        settings.onRefresh();
        ApiStandIn.await(() -> rows(settings.listView).contains("Help"));

        // With the server stopped, the next refresh fails; the earlier dialog is kept so a new one
        // can be detected.
        api.server.stop();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.onRefresh();
        ApiStandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("The settings could not be refreshed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void notificationSwitchesStoreTheChoicesAndTheTopicsTags() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        SettingsFragment settings = (SettingsFragment) menu(activity, "Settings");
        tap(settings.listView, "Notifications");
        NotificationsFragment empty = (NotificationsFragment) shown(activity);
        // With no subscribed topics, the empty view shows and the list has no rows.
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertEquals(0, empty.listView.getAdapter().getCount());

        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        // Leaving and reopening rebuilds the list: the two preference switches first, then the
        // subscribed topics by name.
        activity.onBackPressed();
        tap(settings.listView, "Notifications");
        NotificationsFragment notifications = (NotificationsFragment) shown(activity);
        assertEquals(View.INVISIBLE, notifications.emptyView.getVisibility());
        assertEquals(Arrays.asList("Notification Sounds", "Vibrate", "Buffalo Bills", "Chicago Bears"), rows(notifications.listView));

        toggle(notifications.listView, 0).setChecked(false);
        assertFalse(Preferences.isNotificationSoundEnabled());
        toggle(notifications.listView, 1).setChecked(false);
        assertFalse(Preferences.isNotificationVibrateEnabled());
        // A row built afresh shows the stored choice, here false for sound.
        assertTrue(Preferences.isNotificationSoundEnabled() == toggle(notifications.listView, 0).isChecked());

        // Row 3 is Chicago Bears, topic 103: switching it off clears its notification flag and
        // removes its topic_103 tag, while topic_101 stays.
        toggle(notifications.listView, 3).setChecked(false);
        assertFalse(topic("103").notification);
        JSONObject[] tags = {null};
        OneSignal.getTags(found -> tags[0] = found);
        ApiStandIn.await(() -> tags[0] != null);
        assertTrue(tags[0].has("topic_101"));
        assertFalse(tags[0].has("topic_103"));
    }

    @Test
    public void aThemeTopicIsTheOnlyCurrentThemeAndColoursTheApp() {
        LeftMenuActivity activity = Screens.launch();
        // The colour before any theme topic is chosen, used to check the reset below.
        int standard = ThemeColors.getPrimaryColor();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        tap(((SettingsFragment) menu(activity, "Settings")).listView, "Theme");
        ThemeFragment theme = (ThemeFragment) shown(activity);
        assertEquals(Arrays.asList("Buffalo Bills", "Chicago Bears"), rows(theme.listView));

        // Row 1 is topic 103; choosing it sets the primary colour to that topic's display colour.
        toggle(theme.listView, 1).setChecked(true);
        assertEquals(topic("103").getDisplayColor().intValue(), ThemeColors.getPrimaryColor());
        // Choosing 101 clears 103's flag, so only one topic is current.
        toggle(theme.listView, 0).setChecked(true);
        assertTrue(topic("101").currentTheme);
        assertFalse(topic("103").currentTheme);
        assertEquals(topic("101").getDisplayColor().intValue(), ThemeColors.getPrimaryColor());

        // Unchecking the current theme restores the starting colour and leaves no row with
        // currentTheme = 1.
        toggle(theme.listView, 0).setChecked(false);
        assertEquals(standard, ThemeColors.getPrimaryColor());
        assertEquals(0, (int) new Topic().countWhere("currentTheme = 1"));

        // A row scrolled away and reused for another topic leaves the first topic's theme as it was.
        toggle(theme.listView, 1).setChecked(true);
        View billsRow = theme.listView.getAdapter().getView(0, null, theme.listView);
        // The view built for 101's row is rebound to 103's row, whose switch is on; the checks
        // show this rebinding changes neither topic.
        theme.listView.getAdapter().getView(1, billsRow, theme.listView);
        assertFalse(topic("101").currentTheme);
        assertTrue(topic("103").currentTheme);
    }
}
