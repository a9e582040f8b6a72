/*
 * Builds the widget's list rows from the WidgetArticles singleton. The host calls getCount and
 * getViewAt. Each row shows the title, author, relative time and thumbnail, and colors the site
 * and time labels with the post color. It also carries its position in a fill-in intent that
 * completes the click template set in CollectionWidget.updateWidget.
 */
package com.pelnenia.pelnenia.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pelnenia.pelnenia.database.Post;
import com.noticesoftware.PelneNia.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    Context context = null;
    int appWidgetId = 0;

    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Reads the singleton each time; getArticles never returns null, so an empty cache gives
        // zero rows.
        return WidgetArticles.getInstance().getArticles().size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews cellView = new RemoteViews(this.context.getPackageName(), R.layout.widget_cell_article);
        Post post = WidgetArticles.getInstance().getArticles().get(position);

        cellView.setTextViewText(R.id.cell_article_title, post.title);
        cellView.setTextViewText(R.id.cell_article_site, post.getAuthorName());
        cellView.setTextViewText(R.id.cell_article_time, post.getTimeAgo());
        // Clears the image first, so a row without a usable thumbnail shows none.
        cellView.setImageViewBitmap(R.id.cell_article_image, null);

        String thumbnailUrl = post.getThumbnail();
        if (thumbnailUrl != null && ! thumbnailUrl.isEmpty() && URLUtil.isValidUrl(thumbnailUrl)) {
            try {
                // Picasso's get() loads synchronously, blocking until the bitmap is ready or
                // throwing IOException.
                Bitmap thumbnailBitmap = Picasso.with(this.context).load(thumbnailUrl).get();
                cellView.setImageViewBitmap(R.id.cell_article_image, thumbnailBitmap);
            }
            catch (IOException e) {
                // this also catches load error.
                e.printStackTrace();
            }
        }

        int color = post.getColor();
        cellView.setInt(R.id.cell_article_site, "setBackgroundColor", color);
        cellView.setInt(R.id.cell_article_time, "setBackgroundColor", color);

        Bundle extras = new Bundle();
        // CollectionWidget.onReceive reads this back from the broadcast once the fill-in intent is
        // merged into the template.
        extras.putInt("com.pelnenia.pelnenia.WIDGET_ARTICLE_POSITION", position);
        Intent articleIntent = new Intent();
        articleIntent.putExtras(extras);
        cellView.setOnClickFillInIntent(R.id.cell_widget, articleIntent);

        return cellView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which is paired with hasStableIds returning true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public void onDataSetChanged() {

    }
}
