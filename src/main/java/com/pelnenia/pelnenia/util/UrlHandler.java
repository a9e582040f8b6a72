/*
 * Turns an incoming link or file into an action in the app. It tries three handlers in order and
 * stops at the first that accepts: restoring a backup file opened through a content or file
 * intent, opening a tag search, or showing a web page as an article. The tag search and article
 * handlers put a new fragment into R.id.fragment_container and add the change to the back stack.
 * The article handler accepts any url that is still valid once its scheme becomes https, so
 * placing it last lets the narrower handlers go first.
 */
package com.pelnenia.pelnenia.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.RestoreItem;
import com.pelnenia.pelnenia.article.ArticleListHost;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.noticesoftware.PelneNia.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;

// This class is used to handle various urls
// Right now it handles restore/backups, tags and article urls
public class UrlHandler {

    // attempt to handle the url in one of the handlers
    // if none found we return false
    public static boolean handleUrl(FragmentManager fm, String urlDataString, Context activity, Intent intent) {

        // The same parsed uri goes to each handler; only restoreBackup also looks at the intent.
        Uri uri = Uri.parse(urlDataString);

        // A backup whose contents cannot be read or parsed returns false, so the link still falls
        // through to the other handlers.
        if (restoreBackup(uri, activity, intent)) {
            return true;
        }

        if (handleTagSearch(fm, uri)) {
            return true;
        }

        if (handleArticleUrl(fm,uri)) {
            return true;
        }

        return false;
    }

    private static boolean handleTagSearch(FragmentManager fm, Uri uri) {

        if (("tagsearch".equalsIgnoreCase(uri.getAuthority()))) {
            String[] splits = uri.getPath().split("/");
            if (splits.length > 0) {
                String searchString = splits[splits.length - 1];
                if (searchString != null && !searchString.isEmpty()) {
                    ArticleListHost alh = new ArticleListHost();
                    alh.searchQuery = searchString;
                    alh.mode = ArticleListHost.FeedType.SearchQuery;
                    showFragment(fm, alh, "Search");
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean handleArticleUrl(FragmentManager fm, Uri uri) {

        // the article link is passed in the target_url parameter
        if (uri.getQueryParameterNames().contains("target_url")) {
            String target_url = uri.getQueryParameter("target_url");
            Post newPost = new Post();
            newPost.webLink = target_url;
            ArticlePagerFragment articleFragment = new ArticlePagerFragment();
            // The pager gets a one-item list holding only the link, opened at page 0.
            articleFragment.articles = Arrays.asList(newPost);
            articleFragment.currentPage = 0;
            showFragment(fm, articleFragment, "Article");
            return true;
        }

        // otherwise show the url itself over https as an article if it is a valid url
        String validArticleUrl = uri.buildUpon().scheme("https").build().toString();
        if (URLUtil.isValidUrl(validArticleUrl)) {

            Post newPost = new Post();
            newPost.webLink = validArticleUrl;
            ArticlePagerFragment articleFragment = new ArticlePagerFragment();
            articleFragment.articles = Arrays.asList(newPost);
            articleFragment.currentPage = 0;
            showFragment(fm, articleFragment, "Article");
            return true;
        }

        return false;
    }

    /**
     * Handles only content and file intents. The file is read as JSON into a RestoreItem, and the
     * user must confirm before applyRestore runs. It returns true as soon as the dialog is shown,
     * before any choice is made.
     */
    private static boolean restoreBackup(Uri uri, Context activity, Intent intent) {

        if (intent == null || intent.getScheme() == null) {
            return false;
        }

        // Detect scheme
        InputStream contentStream = null;
        // Both schemes are opened the same way through the content resolver; a file that cannot be
        // opened leaves the stream null, and the method returns false.
        if (intent.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
            try {
                contentStream = activity.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                contentStream = null;
            }

        } else if (intent.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) {
            try {
                contentStream = activity.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                contentStream = null;
            }
        }

        if (contentStream != null) {
            try {
                // Read file
                InputStreamReader isr = new InputStreamReader(contentStream);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                StringBuilder alljson = new StringBuilder();

                // Lines are joined without their line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    alljson.append(line);
                }

                contentStream.close();

                // Dates in the backup JSON must match this pattern, or parsing fails with
                // JsonSyntaxException.
                Gson gsonParser = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();

                Type type = new TypeToken<RestoreItem>() {
                }.getType();
                final RestoreItem restoreItem = gsonParser.fromJson(alljson.toString(), type);

                // The restore runs only when the positive button is pressed; cancel closes the
                // dialog and changes nothing.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.restore_alert_title)
                        .setMessage(R.string.restore_alert_message2)
                        .setPositiveButton(R.string.restore_alert_positivie, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RestoreHelper.applyRestore(restoreItem);
                            }
                        })

                        .setNegativeButton(R.string.global_cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                return true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                Log.e("AppURLHandler", "Can not read file: " + e.toString());
            } catch (JsonSyntaxException e) {
                Log.e("AppURLHandler", "Json Syntax " + e.toString());

                // The exception is reported to Crashlytics only when Fabric has been initialized.
                if (io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }
        }
        return false;
    }

    /**
     * replace removes whatever fragment the container held, and the back stack entry lets the back
     * button return to it.
     */
    private static void showFragment(FragmentManager fm, Fragment sourceFragment, String name) {

        // errors while showing the fragment are ignored
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, sourceFragment, name);
            ft.addToBackStack((String)null);
            ft.commit();
        }
        catch (Exception ex){
            //nothing to do here
        }
    }
}
