/*
 * Tests of the collection widget. Each update must list up to five posts, taken from the trending
 * topics when nothing is subscribed, from the favorites when something is, and from a further
 * source when neither exists. Rows must show title, site and age, and a tapped row must open its
 * post as an article pager or a video screen. update() clears the shared WidgetArticles list and
 * creates a widget, then awaits the expected ids. row() builds one RemoteViews row on a worker
 * thread and reads its texts.
 */
package com.pelnenia.pelnenia.widget;

import static com.pelnenia.pelnenia.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.noticesoftware.PelneNia.R;
import com.pelnenia.pelnenia.ApiStandIn;
import com.pelnenia.pelnenia.Screens;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.article.VideoFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Topic;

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
public class WidgetTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    /** Updates the widget and waits for it to list the expected posts. */
    static void update(Integer... expected) {
        // Emptying the shared list first keeps the await from matching posts left by an earlier
        // update.
        WidgetArticles.getInstance().setArticles(new ArrayList<>());
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creating the widget asks for its update, which fills WidgetArticles.
        shadowOf(manager).createWidget(CollectionWidget.class, R.layout.widget_collection);
        // Updates asked for earlier (a toggled favorite asks for one) may still land, so the list is
        // awaited rather than read once.
        ApiStandIn.await(() -> ids().equals(Arrays.asList(expected)));
    }

    static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Post post : WidgetArticles.getInstance().getArticles()) {
            ids.add(post.postId);
        }
        return ids;
    }

    /** The texts of one row of the widget's list. */
    static List<String> row(int position) throws InterruptedException {
        // The list service builds rows off the main thread.
        RemoteViews[] cell = {null};
        // getViewAt runs on its own thread and is joined; the one-element array carries the row
        // out of the lambda.
        Thread service = new Thread(() -> cell[0] = new WidgetViewsFactory(RuntimeEnvironment.getApplication(), new Intent()).getViewAt(position));
        service.start();
        service.join();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        android.view.View view = cell[0].apply(RuntimeEnvironment.getApplication(), parent);
        return Arrays.asList(((TextView) view.findViewById(R.id.cell_article_title)).getText().toString(),
                ((TextView) view.findViewById(R.id.cell_article_site)).getText().toString(),
                ((TextView) view.findViewById(R.id.cell_article_time)).getText().toString().isEmpty() ? "" : "age");
    }

    @Test
    public void anUpdateListsUpToFivePostsFromTheBestSource() throws Exception {
        Screens.launch();
        // Without favorites the trending topics' posts are listed.
        update(5003, 5005, 5006, 6003, 5010);
        assertEquals(Arrays.asList("Bears name a new offensive coordinator", "Windy City Gridiron", "age"), row(0));
        // A new factory reports the same five rows.
        assertEquals(5, new WidgetViewsFactory(RuntimeEnvironment.getApplication(), new Intent()).getCount());

        Screens.topic("101").toggleSubscription();
        // Subscribing 101 switches to the favorites source, which here gives only two posts.
        update(6001, 5001);
        assertEquals(Arrays.asList("Highlights: Bills at Dolphins", "Video Desk", "age"), row(0));

        Screens.topic("101").toggleSubscription();
        // With no favorites and no trending topics, the next source gives its first five posts.
        new Topic().deleteWhere("trending = 1");
        update(6001, 5001, 5002, 5003, 5004);
    }

    @Test
    public void tappingARowOpensThatPost() {
        Screens.launch();
        update(5003, 5005, 5006, 6003, 5010);
        for (int position : new int[]{1, 3}) {
            // The broadcast carries the row position; row 1 is post 5005 and row 3 is post 6003.
            Intent tap = new Intent("com.pelnenia.pelnenia.WIDGET_ARTICLE_ACTION").putExtra("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION", position);
            new CollectionWidget().onReceive(RuntimeEnvironment.getApplication(), tap);
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The activity built from the started intent shows an article pager for 5005 and a
            // video fragment for 6003.
            LeftMenuActivity activity = Robolectric.buildActivity(LeftMenuActivity.class, open).setup().get();
            if (position == 1) {
                assertEquals(5005, ((ArticlePagerFragment) shown(activity)).articles.get(0).postId);
            } else {
                assertEquals("v6003", ((VideoFragment) shown(activity)).article.guid);
            }
        }
    }
}
