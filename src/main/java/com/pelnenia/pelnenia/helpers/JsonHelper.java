/*
 * Reads single fields from a Gson JsonObject with defaults for absent keys: 0 for ints and null
 * for strings.
 */
package com.pelnenia.pelnenia.helpers;

import android.text.Html;

import com.google.gson.JsonObject;

public class JsonHelper {

    /**
     * A value that does not parse as a number, such as "abc", also gives 0.
     */
    public static int getInt(JsonObject json, String key) {
        if (json.has(key)) {
            try {
                return json.get(key).getAsInt();
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    public static String getString(JsonObject json, String key) {
        if (json.has(key)) {
            return json.get(key).getAsString();
        }

        return null;
    }

    /**
     * Html.fromHtml drops the markup and resolves entities, so "<b>Hi</b> &amp; bye" becomes "Hi &
     * bye".
     */
    public static String getHtmlText(JsonObject json, String key) {
        if (json.has(key)) {
            String text = json.get(key).getAsString();

            if (text != null) {
                return Html.fromHtml(text).toString();
            }
        }

        return null;
    }

}
