package com.pelnenia.pelnenia.helpers;

import android.text.Html;

import com.google.b.o;

public class JsonHelper {

    public static int getInt(o json, String key) {
        if (json.a(key)) {
            try {
                return json.b(key).g();
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    public static String getString(o json, String key) {
        if (json.a(key)) {
            return json.b(key).c();
        }

        return null;
    }

    public static String getHtmlText(o json, String key) {
        if (json.a(key)) {
            String text = json.b(key).c();

            if (text != null) {
                return Html.fromHtml(text).toString();
            }
        }

        return null;
    }

}
