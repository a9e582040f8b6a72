/*
 * Gives the app's main color, or a darker shade of it; the main color is the one stored in
 * Preferences, or the color resource main when the stored value is 0.
 */
package com.pelnenia.pelnenia.util;

import android.graphics.Color;

import com.pelnenia.pelnenia.AppDelegate;
import com.noticesoftware.PelneNia.R;

public class ThemeColors {

    public static int getPrimaryColor()
    {
        int returnColor = Preferences.getAppColor();

        if (returnColor == 0) {
            returnColor = AppDelegate.getAppContext().getResources().getColor(R.color.main);
        }

        return returnColor;
    }


    /**
     * Takes 25 off each of red, green and blue, stopping at 0, and keeps alpha; e.g. ARGB (255,
     * 30, 10, 200) becomes (255, 5, 0, 175).
     */
    public static int getDarkerPrimaryColor(){
        int color = getPrimaryColor();

        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red-=25;
        if (red < 0) red = 0;

        green -=25;
        if ( green < 0 ) green = 0;

        blue -=25;
        if (blue < 0) blue = 0;

        return Color.argb(alpha, red, green, blue);

    }

}
