/*
 * Home-screen list widget of articles. onUpdate starts loading up to five articles from the web
 * service and immediately binds every widget to WidgetService. When a successful result arrives,
 * updateWidgetsIfReady merges it, stores it in the WidgetArticles singleton and asks each widget
 * to reload its list data. A tap on a row comes back as a broadcast carrying the row position,
 * which onReceive forwards to LeftMenuActivity.
 */
package com.pelnenia.pelnenia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.Post;
import com.noticesoftware.PelneNia.R;

import java.util.ArrayList;
import java.util.List;

public class CollectionWidget extends AppWidgetProvider {
    /**
     * Number of articles requested from the service, and also the cap passed to the merge.
     */
    private int favoriteLimit = 5;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Saved so WidgetArticles.notifyWidgetUpdate can later broadcast an update for these same
        // widgets.
        WidgetArticles.getInstance().appWidgetIds = appWidgetIds;

        // Single-element arrays so the callback can update them
        final List<Post> cachedArticles[] = new List[] {new ArrayList<Post>()};
        final List<Post> fetchedArticles[] = new List[] {new ArrayList<Post>()};
        // Set only after the load call returns; the merge runs only when both this flag and loaded
        // are true.
        final boolean requested[] = new boolean[] {false};
        final boolean loaded[] = new boolean[] {false};
        final boolean hasFavorites[] = new boolean[] {false};

        WebServiceHelper.getInstance().loadArticlesFromSource(false, this.favoriteLimit, new WebServiceHelper.ListCallback() {
            @Override
            public void onResult(List<Post> articles) {
                fetchedArticles[0] = articles;

                loaded[0] = true;
                // Only a successful result sets this, so a failure or no-data response leaves the
                // stored articles unchanged.
                hasFavorites[0] = true;

                updateWidgetsIfReady(loaded[0], requested[0], hasFavorites[0], fetchedArticles[0], cachedArticles[0], context, appWidgetManager, appWidgetIds);
            }

            @Override
            public void onResult(boolean allowDialogOnFailure) {
                Log.e("CollectionWidget", "Failure");
                loaded[0] = true;

                updateWidgetsIfReady(loaded[0], requested[0], hasFavorites[0], fetchedArticles[0], cachedArticles[0], context, appWidgetManager, appWidgetIds);
            }

            @Override
            public void onNoData() {
                Log.e("CollectionWidget", "To Many Favorites");
                loaded[0] = true;

                updateWidgetsIfReady(loaded[0], requested[0], hasFavorites[0], fetchedArticles[0], cachedArticles[0], context, appWidgetManager, appWidgetIds);
            }
        });

        requested[0] = true;

        for (int appWidgetId : appWidgetIds) {
            // Binds each widget now with whatever WidgetArticles already holds, without waiting
            // for the network.
            updateWidget(context, appWidgetManager, appWidgetId, true);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Returns without changes until the load has finished, the request has been issued and a
     * successful result has arrived. It then merges the fetched and cached lists up to
     * favoriteLimit, stores the result and only refreshes list data.
     */
    void updateWidgetsIfReady(boolean loaded, boolean requested, boolean hasFavorites, List<Post> fetchedArticles, List<Post> cachedArticles, Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (! loaded || ! requested) {
            return;
        }

        if (! hasFavorites) {
            return;
        }

        List<Post> articles = Post.mergeFeeds(fetchedArticles, cachedArticles, favoriteLimit, true);
        WidgetArticles.getInstance().setArticles(articles);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean updateBoth) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Putting the intent's own URI into its data makes the intents for different widget ids
        // differ under Intent.filterEquals, which ignores extras, so each widget gets its own
        // adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_collection);

        // setRemoteAdapter(int, Intent) exists from API 14; older versions use the form that takes
        // the widget id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            widgetView.setRemoteAdapter(R.id.widget_list, serviceIntent);
        }
        else {
            widgetView.setRemoteAdapter(appWidgetId, R.id.widget_list, serviceIntent);
        }

        Intent articleIntent = new Intent(context, CollectionWidget.class);
        articleIntent.setAction("com.pelnenia.pelnenia.WIDGET_ARTICLE_ACTION");
        articleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras do not count when matching PendingIntents, so with request code 0 every widget
        // shares one PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the latest
        // widget id, and each row's fill-in intent adds the position.
        PendingIntent articlePendingIntent = PendingIntent.getBroadcast(context, 0, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setPendingIntentTemplate(R.id.widget_list, articlePendingIntent);

        // The first bind pushes the whole layout and then refreshes data. Later calls only refresh
        // list data, which makes the host query WidgetViewsFactory again.
        if (updateBoth) {
            appWidgetManager.updateAppWidget(appWidgetId, widgetView);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        }
        else {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.pelnenia.pelnenia.WIDGET_ARTICLE_ACTION")) {
            // Position supplied by the fill-in intent from WidgetViewsFactory.getViewAt, or 0 if
            // absent.
            int position = intent.getIntExtra("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION", 0);

            Intent articleIntent = new Intent(context, LeftMenuActivity.class);
            articleIntent.putExtra("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION", position);
            // Required because the activity is started from a receiver context rather than from an
            // activity.
            articleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(articleIntent);
        }

        // Passed on to the superclass so standard widget broadcasts such as updates still reach
        // onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
