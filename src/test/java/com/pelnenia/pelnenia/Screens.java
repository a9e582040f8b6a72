package com.pelnenia.pelnenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and works the app's screens as a person would.
 */
public class Screens {

    /**
     * Launches the app and waits for its settings and topics; then dismisses the prompt that the
     * app shows a second after its start on a device without Google Play services.
     */
    public static LeftMenuActivity launch() {
        LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class).setup().get();
        ApiStandIn.await(() -> WebServiceHelper.getInstance().topicsLoaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        if (playServices != null && playServices.isShowing()) {
            playServices.dismiss();
        }
        return activity;
    }

    /** Grants the location permissions and puts the device at the given place. */
    public static void locate(LeftMenuActivity activity, double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location place = new Location(LocationManager.NETWORK_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(place);
    }

    /** The stored topic with the given id. */
    public static Topic topic(String id) {
        return (Topic) new Topic().findFirstWhere("topicID = '" + id + "'");
    }

    /** Taps the left menu's row with the title ("Settings" is the row below the settings). */
    public static Fragment menu(LeftMenuActivity activity, String title) {
        ListView menu = activity.findViewById(R.id.left_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof Setting ? ((Setting) item).name.equals(title) : title.equals("Settings")) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return shown(activity);
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    public static Fragment shown(LeftMenuActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Starts the app with a link, as another app or the browser does. */
    public static LeftMenuActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), LeftMenuActivity.class);
        return Robolectric.buildActivity(LeftMenuActivity.class, view).setup().get();
    }

    /** Each row's texts; rows that cannot be tapped (headers) in brackets. */
    public static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(adapter.getView(i, null, list), texts);
            String row = String.join(" ", texts);
            rows.add(adapter.isEnabled(i) ? row : "[" + row + "]");
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the first row whose texts contain the text. */
    public static void tap(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }
}
