/*
 * Sends screen views and events to Google Analytics through one static Tracker that init must
 * create first; until then no hit is sent, though every tracking call still writes a debug log
 * line. Screen hits carry custom dimensions 11 and 12 with the app name and package name. Article
 * screens also carry dimensions 1 to 10 and 13, filled from the Post. trackArticleScreen sends its
 * own hit and then calls sendScreen with sendToTest false, which only logs.
 */
package com.pelnenia.pelnenia.util;

import android.content.Context;
import android.util.Log;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.noticesoftware.PelneNia.R;

public class AnalyticsTracker {

    /**
     * Shared by all methods and null until init runs; each send checks it, so calls made before
     * init only log.
     */
    private static Tracker tracker;

    public static void init(Context context) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        // A second init call replaces the tracker made by the first; advertising id collection is
        // turned on for hits sent through it.
        tracker = googleAnalytics.newTracker("UA-00000000-0");
        tracker.enableAdvertisingIdCollection(true);
    }

    public static void trackScreen(String screenName) {
        sendScreen(screenName, true);
    }

    /**
     * With sendToTest false this only logs, which lets trackArticleScreen log its screen without
     * sending a second hit.
     */
    private static void sendScreen(String screenName, Boolean sendToTest) {
        Log.d("Analytics", "Screen - " + screenName);

        if (sendToTest && tracker != null) {
            ScreenViewBuilder analytics = new ScreenViewBuilder();
            analytics.setCustomDimension(11, AppDelegate.getAppContext().getString(R.string.app_name));   //app_name
            analytics.setCustomDimension(12, AppDelegate.getAppContext().getPackageName());               //app_bundle_id


            // The screen name is set on the tracker itself, so it also applies to later hits until
            // another screen is set.
            tracker.setScreenName(screenName);
            tracker.send(analytics.build());
        }
    }

    public static void trackEvent(String category, String action, String label, Long value) {
        Log.d("Analytics", category + " - " + action + " - " + label + " - " + value);

        if (tracker != null) {
            // EventBuilder takes a primitive long, so a null Long is left off the hit instead of
            // being unboxed, which would throw.
            if (value == null) {
                tracker.send(new EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            } else {
                tracker.send(new EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }

        }
    }

    public static void trackArticleScreen(String screenName, Post post) {
        if (tracker != null) {
            ScreenViewBuilder analytics = new ScreenViewBuilder();

            // A null field is skipped and that dimension is simply absent from the hit; author and
            // siteName below are set without this check.
            if (post.postKeyAlt != null)
                analytics.setCustomDimension(1, post.postKeyAlt);    //post_key
            if (post.siteId != null)
                analytics.setCustomDimension(2, post.siteId);        //site_id
            if (post.guidAlt != null)
                analytics.setCustomDimension(3, post.guidAlt);       //article_id

            analytics.setCustomDimension(4, post.author);      //author

            if (post.vertical != null)
                analytics.setCustomDimension(5, post.vertical);      //vertical

            if (post.division != null)
                analytics.setCustomDimension(6, post.division);      //division

            if (post.topic != null)
                analytics.setCustomDimension(7, post.topic);         //topic

            if (post.postFormat != null)
                analytics.setCustomDimension(8, post.postFormat);    //post_format

            analytics.setCustomDimension(13, post.siteName);   // siteName

            // Dimensions 9 and 10 are fixed strings, the same on every article hit.
            analytics.setCustomDimension(9, "mobile_app_pageviews"); //post_type
            analytics.setCustomDimension(10, "app-android");    //platform

            analytics.setCustomDimension(11, AppDelegate.getAppContext().getString(R.string.app_name));   //app_name
            analytics.setCustomDimension(12, AppDelegate.getAppContext().getPackageName());               //app_bundle_id


            tracker.setScreenName(screenName);
            tracker.send(analytics.build());
        }

        sendScreen(screenName, false);
    }
}
