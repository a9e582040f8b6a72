/*
 * Loads the bold and light Oswald typefaces from font files in the app's assets, using the context
 * passed in.
 */
package com.pelnenia.pelnenia.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Util functions for typeface
 */
public class FontUtils {

    public static Typeface getBoldTypeface(final Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Oswald-Bold.ttf");
    }

    public static Typeface getLightTypeface(final Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Oswald-Light.ttf");
    }

}
