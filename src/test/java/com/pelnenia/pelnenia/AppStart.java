/*
 * A standalone entry point rather than a test. main runs the inner Launch class through JUnitCore
 * so Robolectric can start the app, prints each failure's trace and exits with 0 or 1 by the
 * result. Launch serves the files in stubs/newsapi/data directly, so this run skips ApiStandIn's
 * copy and singleton reset. It launches LeftMenuActivity and waits up to 30 seconds for settings
 * and topics. It then prints the title, the shown fragment's class and the rows of its list and of
 * the left menu, and saves a PNG screenshot.
 */
package com.pelnenia.pelnenia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.pelnenia.pelnenia.fragments.base.BaseFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import newsapi.NewsApiServer;

/**
 * The app's start: runs the news API stand-in and launches the app in Robolectric as on a first
 * launch, then prints the screen and saves a screenshot to target/screen.png. Not a test.
 */
public class AppStart {

    public static void main(String[] args) {
        // Robolectric then instruments Android classes at run time instead of using its
        // preinstrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the screenshot isn't blank.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws IOException {
            NewsApiServer server = new NewsApiServer(Paths.get("stubs/newsapi/data"), NewsApiServer.DEFAULT_PORT);
            server.start();
            try {
                LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class).setup().get();
                long end = System.currentTimeMillis() + 30000;
                // Unlike ApiStandIn.await, this loop doesn't fail on a time-out; after 30 seconds
                // it prints whatever is shown.
                while (!(WebServiceHelper.getInstance().settingsLoaded && WebServiceHelper.getInstance().topicsLoaded)
                        && System.currentTimeMillis() < end) {
                    // Idling runs the callbacks already posted; the sleep gives network threads
                    // time to post more.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                shadowOf(Looper.getMainLooper()).idle();

                System.out.println("Nav title: " + activity.navTitleButton.getText());
                Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                System.out.println("Screen: " + screen.getClass().getSimpleName());
                if (screen instanceof BaseFragment && ((BaseFragment) screen).listView != null) {
                    printRows("List", ((BaseFragment) screen).listView);
                }
                printRows("Left menu", activity.findViewById(R.id.left_menu_list));
                screenshot(activity.getWindow().getDecorView(), "target/screen.png");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // The server stops even when the launch throws, so its fixed port is released.
                server.stop();
            }
        }

        private static void printRows(String name, ListView list) {
            System.out.println(name + ":");
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                // A null convertView makes the adapter build a fresh view for every row.
                collectTexts(adapter.getView(i, null, list), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
        }

        private static void collectTexts(View view, List<String> texts) {
            // A TextView with text is taken as a leaf; an empty one falls through and, not being a
            // ViewGroup, adds nothing.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectTexts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }

        private static void screenshot(View root, String file) throws IOException {
            // The root must already be laid out, since a zero width or height makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }
}
