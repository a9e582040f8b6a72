/*
 * Tests of restore points and the restore screen. Covered: user backups made from the screen, and
 * restoring one, which first saves the current favorites as an automatic "Backup" entry. Also
 * covered: emailing a backup as a .pelnenia file and clearing all backups, the cap of five
 * automatic points with the upgrade rename, the automatic point saved on return from the
 * background, and a backup file opened through a VIEW intent, which is applied only after
 * confirmation. subscribed(), press() and restore() are shared helpers, and MigrationHelperTest
 * also uses subscribed().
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.database.modelobjects.Topic;
import com.pelnenia.pelnenia.util.Preferences;
import com.pelnenia.pelnenia.util.RestoreHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /**
     * The ids of subscribed topics in topicID order, each with "+" when its notifications are on;
     * e.g. 101 with notifications and 103 without give ["101+", "103"].
     */
    public static List<String> subscribed() {
        List<String> ids = new ArrayList<>();
        for (Object topic : new Topic().findList(null, "subscription = 1 ORDER BY topicID")) {
            ids.add(((Topic) topic).topicID + (((Topic) topic).notification ? "+" : ""));
        }
        return ids;
    }

    static void press(int button) {
        // The click may post work to the main thread, so the looper is idled before the caller
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the restore screen from the settings. */
    static RestoreFragment restore(LeftMenuActivity activity) {
        // Settings is opened from the menu, and tapping its "Restore Favorites" row shows the
        // restore fragment.
        tap(((SettingsFragment) menu(activity, "Settings")).listView, "Restore Favorites");
        return (RestoreFragment) shown(activity);
    }

    @Test
    public void aBackupIsListedAndRestoringItSavesTheCurrentStateFirst() {
        LeftMenuActivity activity = Screens.launch();
        topic("101").toggleSubscription();
        topic("103").toggleSubscription();
        Topic bears = topic("103");
        // Turning off 103's notifications makes the backup record "103" without "+", which the
        // restore check below depends on.
        bears.notification = false;
        bears.update();
        // Clearing existing points makes the list counts below start from zero.
        RestoreHelper.clearAll();

        RestoreFragment restore = restore(activity);
        restore.getView().findViewById(R.id.restore_backup_button).performClick();
        // Confirming creates a user backup listed as "My Backup" followed by today's date in
        // MM/dd/yyyy.
        press(AlertDialog.BUTTON_POSITIVE);
        String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals(1, rows(restore.listView).size());
        assertTrue(rows(restore.listView).get(0).startsWith("My Backup " + date));

        // The state now differs from the backup: 101 is dropped and 202 is added with
        // notifications on.
        topic("101").toggleSubscription();
        topic("202").toggleSubscription();
        assertEquals(Arrays.asList("103", "202+"), subscribed());

        tap(restore.listView, "My Backup");
        // Restoring brings back 101+ and 103, and the replaced state is kept as a second entry,
        // "Backup <date>".
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("101+", "103"), subscribed());
        assertEquals(2, rows(restore.listView).size());
        assertTrue(rows(restore.listView).get(1).startsWith("Backup " + date));
    }

    @Test
    public void aBackupCanBeEmailedAndAllBackupsCleared() throws Exception {
        LeftMenuActivity activity = Screens.launch();
        // A backup made in the afternoon keeps its hour in the file.
        Calendar afternoon = Calendar.getInstance();
        // Hour 13 shows that the time is written in 24-hour form; the file must contain " 13:12:",
        // not a 12-hour "01:12".
        afternoon.set(Calendar.HOUR_OF_DAY, 13);
        afternoon.set(Calendar.MINUTE, 12);
        RestoreItem point = new RestoreItem();
        // userCreated makes the point list as "My Backup", so the tap below can find it.
        point.userCreated = true;
        point.favoriteTopicIds.add("101");
        point.dateCreated = afternoon.getTime();
        new RestoreHelper().addItem(point);
        RestoreFragment restore = restore(activity);

        tap(restore.listView, "My Backup");
        // The neutral button emails the backup, which starts a chooser wrapping the email intent.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(file.getPath().endsWith(".pelnenia"));
        // The attached file lies under the external cache directory and carries the .pelnenia
        // suffix.
        assertTrue(file.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        String backup = new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(backup.contains("\"favoriteTopicIds\":[\"101\"]"));
        assertTrue(backup.contains(" 13:12:"));

        restore.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        // Confirming the clear empties the list.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, restore.listView.getAdapter().getCount());
    }

    @Test
    public void automaticPointsAreKeptOnceEachAndAtMostFive() {
        Screens.launch();
        RestoreHelper.clearAll();
        String[] topics = {"101", "102", "103", "104", "201", "202", "301"};
        // Seven distinct states are each saved twice in a row; only five points remain, and the
        // newest, last in the list, holds all seven ids.
        for (String id : topics) {
            topic(id).toggleSubscription();
            RestoreHelper.saveAutomatic();
            RestoreHelper.saveAutomatic();
        }
        List<RestoreItem> items = RestoreHelper.getRestoreItems();
        assertEquals(5, items.size());
        assertEquals(7, items.get(4).favoriteTopicIds.size());

        // An upgrade renames the newest automatic point.
        Preferences.setLastAppVersion("5.4.10");
        RestoreHelper.migrateUpgrade();
        items = RestoreHelper.getRestoreItems();
        assertEquals("Before upgrade to 5.4.11", items.get(items.size() - 1).getDisplayName());
        assertTrue(items.get(items.size() - 1).upgrade);
    }

    @Test
    public void returningFromTheBackgroundSavesAnAutomaticPoint() {
        Screens.launch();
        topic("201").toggleSubscription();
        // 201 is subscribed before the clear, so the new point must come from the state at resume
        // time.
        RestoreHelper.clearAll();
        ActivityController<LeftMenuActivity> app = Robolectric.buildActivity(LeftMenuActivity.class).setup();
        topic("202").toggleSubscription();
        // The background round trip saves a point holding both 201 and 202, listed last.
        app.pause().saveInstanceState(new Bundle()).stop().start().resume();
        List<RestoreItem> items = RestoreHelper.getRestoreItems();
        assertEquals(Arrays.asList("201", "202"), items.get(items.size() - 1).favoriteTopicIds);
    }

    @Test
    public void openingABackupFileAsksThenAppliesIt() throws Exception {
        Screens.launch();
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "friend.pelnenia");
        // The file holds the backup JSON fields; 301 is listed under pushTopicIds as well.
        Files.write(backup.toPath(), "{\"favoriteTopicIds\":[\"104\",\"301\"],\"pushTopicIds\":[\"301\"],\"favoriteTags\":[],\"favoriteBlogIds\":[],\"pushBlogIds\":[]}".getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup));
        open.setClass(RuntimeEnvironment.getApplication(), LeftMenuActivity.class);
        // Opening the file only asks; the assertion on 104 shows nothing is applied before the
        // positive button.
        Robolectric.buildActivity(LeftMenuActivity.class, open).setup();
        assertEquals("Restore your favorites from this backup file?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(subscribed().contains("104"));
        press(DialogInterface.BUTTON_POSITIVE);
        // 301 comes back with "+" because it is in pushTopicIds; 104 comes back without.
        assertEquals(Arrays.asList("104", "301+"), subscribed());

        // A file that cannot be read, named as java.io.File names it, is no backup: nothing is asked.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        Intent missing = new Intent(Intent.ACTION_VIEW, Uri.parse(new File(backup.getParent(), "gone.pelnenia").toURI().toString()));
        Robolectric.buildActivity(LeftMenuActivity.class, missing.setClass(RuntimeEnvironment.getApplication(), LeftMenuActivity.class)).setup();
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
    }
}
