/*
 * Process-wide holder for the widget's article list, backed by a private file so the list outlives
 * the process. setArticles replaces the list in memory and writes it out as JSON. getArticles
 * loads that file lazily on first use and afterwards returns the in-memory list. The class also
 * keeps the widget ids from the last CollectionWidget.onUpdate, so notifyWidgetUpdate can ask the
 * provider to refresh those widgets.
 */
package com.pelnenia.pelnenia.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class WidgetArticles {
    private static WidgetArticles instance;
    private static String cacheFileName = "WidgetDeals";

    /**
     * Empty until CollectionWidget.onUpdate runs in this process.
     */
    public int[] appWidgetIds = new int[0];
    private List<Post> articles = null;

    private WidgetArticles() {
    }

    public static WidgetArticles getInstance() {
        if (instance == null) {
            instance = new WidgetArticles();
        }

        return instance;
    }

    public void setArticles(List<Post> articles) {
        this.articles = articles;
        // Every call overwrites the cache file with the full list.
        writeFile(new Gson().toJson(this.articles), cacheFileName);
    }

    public List<Post> getArticles(){
        // The file is read only while articles is null; once set, even to an empty list, later
        // calls return the in-memory value.
        if (this.articles == null) {
            String fileData = readFile(cacheFileName);

            if (fileData != null) {
                try {
                    // The TypeToken keeps the generic element type, so Gson builds Post objects
                    // rather than maps.
                    this.articles = new Gson().fromJson(fileData, new TypeToken<ArrayList<Post>>() {}.getType());
                }
                catch (NumberFormatException e) {

                }
                catch (Exception exception) {

                }
            }

            // A missing file, a read failure or bad JSON all end here with an empty list, so
            // callers never receive null.
            if (this.articles == null) {
                this.articles = new ArrayList<>();
            }
        }

        return this.articles;
    }

    public void notifyWidgetUpdate(Activity activity) {
        if (activity != null) {
            Intent updateIntent = new Intent(activity, CollectionWidget.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Ids from the last onUpdate; when none have been recorded, the broadcast carries an
            // empty array.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, this.appWidgetIds);
            activity.sendBroadcast(updateIntent);
        }
    }

    /**
     * Returns the file's lines joined without separators, or null when the file does not exist or
     * reading fails.
     */
    private String readFile(String filename) {
        String response = null;

        try {
            InputStream fin = AppDelegate.getAppContext().openFileInput(filename);
            if (fin != null) {
                InputStreamReader isr = new InputStreamReader(fin);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                fin.close();
                response = sb.toString();
            }
        }
        catch (FileNotFoundException fileNotFound) {

        }
        catch (IOException e) {
            Log.e("WebServiceHelper", "Can not read file: " + e.toString());
        }

        return response;
    }

    private void writeFile(String response, String filename) {
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(AppDelegate.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(response);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
