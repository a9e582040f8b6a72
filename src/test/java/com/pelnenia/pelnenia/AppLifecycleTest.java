/*
 * Checks how the app reacts to leaving and returning to the foreground, using the rule's server.
 * One test edits the served settings and shows that a plain pause and resume doesn't reload them,
 * while a stop and start does. The other shows that two seconds after a pause the app sends one
 * widget update broadcast, and that an error dialog isn't shown while paused.
 */
package com.pelnenia.pelnenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Setting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void returningFromTheBackgroundRefreshesTheSettings() throws Exception {
        ActivityController<LeftMenuActivity> app = Robolectric.buildActivity(LeftMenuActivity.class).setup();
        ApiStandIn.await(() -> WebServiceHelper.getInstance().topicsLoaded);
        // Renames a setting in the served data only; the stored copy keeps the old name until the
        // app fetches again.
        api.edit("settings.json", json -> json.replace("\"Top News\"", "\"Headlines\""));

        // A resume alone is no return from the background.
        app.pause().resume();
        // Half a second of looper time lets any refresh run; the old name still being stored shows
        // that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(new Setting().findFirstWhere("name = 'Top News'"));

        // The order of an app that targets API 23: the state is saved before the stop.
        app.pause().saveInstanceState(new Bundle()).stop().start().resume();
        ApiStandIn.await(() -> new Setting().findFirstWhere("name = 'Headlines'") != null);
    }

    @Test
    public void twoSecondsInTheBackgroundRefreshTheWidgetsAndHideErrorDialogs() {
        ActivityController<LeftMenuActivity> app = Robolectric.buildActivity(LeftMenuActivity.class).setup();
        ApiStandIn.await(() -> WebServiceHelper.getInstance().topicsLoaded);
        // Broadcasts sent during start-up are cleared, so widgetUpdates counts only those after
        // the pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        app.pause();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, app.get());
        // No new dialog appeared: the latest dialog is still the one from before the call.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // The single update must arrive between 1.9 and 2.1 seconds of looper time after the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(0, widgetUpdates());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, widgetUpdates());
    }

    private static int widgetUpdates() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int updates = 0;
        for (Intent intent : sent) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                updates++;
            }
        }
        return updates;
    }
}
