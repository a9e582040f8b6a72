// Stand-in for the OneSignal push SDK: no registry here serves it and no push server can be had.
package com.onesignal.shortcutbadger;

import android.content.Context;

/**
 * Keeps the app icon badge count; no launcher shows it here.
 */
public class ShortcutBadger {
    private static int count = 0;

    public static boolean applyCount(Context context, int badgeCount) {
        count = badgeCount;
        return true;
    }
}
