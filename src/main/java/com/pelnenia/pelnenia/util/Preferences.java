/*
 * Static accessors over a single private SharedPreferences file named after the app package. They
 * store reader settings, one-time screen flags, migration and restore markers, and notification
 * options. Each getter supplies its own default for a missing key, and each setter writes with
 * apply(), which returns before the write reaches disk. isRunningEspresso() is separate: it
 * detects the Espresso test framework once per process and caches the answer.
 */
package com.pelnenia.pelnenia.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class Preferences {
    /**
     * Preference key names. Changing one orphans any value already saved under the old key.
     */
    private static String textSizeKey = "kArticleTextSize";
    private static String welcomeScreenKey = "kShowWelcomeScreen";
    private static String fiveMigrationKey = "kVersionFiveMigration";
    private static String appColorKey = "kAppColor";
    private static String lastAppVersionKey = "kLastAppVersion";
    private static String needsRestoreKey = "kNeedsRestore";
    private static String rateAppScreenKey = "kShowRateAppScreen";
    private static String notificationSoundKey = "kNotificationSound";
    private static String notificationVibrateKey = "kNotificationVibrate";
    private static String newsletterKey = "kSignedUpForNewsletter";

    /**
     * Null until the first isRunningEspresso() call, then it holds that call's result for the rest
     * of the process.
     */
    private static AtomicBoolean espressoCache;

    /**
     * Each call goes through the application context, so these methods need AppDelegate's context
     * to be set first.
     */
    public static SharedPreferences getPreferences() {
        return AppDelegate.getAppContext().getSharedPreferences("com.pelnenia.pelnenia", Context.MODE_PRIVATE);
    }

    public static String getArticleTextSize() {
        // Defaults to the Medium text size name when nothing is stored.
        return getPreferences().getString(textSizeKey, ArticlePagerFragment.TextSize.Medium.toString());
    }

    /**
     * Passing null removes the key, so the next read falls back to Medium.
     */
    public static void setArticleTextSize(String textSize) {
        if (textSize == null)
            getPreferences().edit().remove(textSizeKey).apply();
        else
            getPreferences().edit().putString(textSizeKey, textSize).apply();

        // The local broadcast is sent even when the value did not change or was cleared, so
        // listeners receive it on every call.
        LocalBroadcastManager.getInstance(AppDelegate.getAppContext())
                .sendBroadcast(new Intent("ArticleTextSizeChangedNotification"));
    }

    public static boolean shouldShowWelcomeScreen() {
        return getPreferences().getBoolean(welcomeScreenKey, false);
    }

    public static void setShowWelcomeScreen(boolean show) {
        getPreferences().edit().putBoolean(welcomeScreenKey, show).apply();
    }

    public static boolean isSignedUpForNewsletter() {
        return getPreferences().getBoolean(newsletterKey, false);
    }

    public static void setSignedUpForNewsletter(boolean signedUp) {
        getPreferences().edit().putBoolean(newsletterKey, signedUp).apply();
    }

    public static boolean isFiveMigrationPending() {
        // Defaults to true, so an install that has never stored this flag reports the migration as
        // pending.
        return getPreferences().getBoolean(fiveMigrationKey, true);
    }

    public static void setFiveMigrationPending(boolean pending) {
        getPreferences().edit().putBoolean(fiveMigrationKey, pending).apply();
    }

    public static int getAppColor() {
        // Returns 0 when no colour is stored; callers must read 0 as "no colour chosen".
        return getPreferences().getInt(appColorKey, 0);
    }

    /**
     * Null clears the stored colour, and getAppColor then returns 0 again.
     */
    public static void setAppColor(Integer color) {
        if (color == null)
            getPreferences().edit().remove(appColorKey).apply();
        else
            getPreferences().edit().putInt(appColorKey, color).apply();
    }

    public static String getLastAppVersion() {
        // Null until a version has been recorded; RestoreHelper.migrateUpgrade compares against
        // this value.
        return getPreferences().getString(lastAppVersionKey, null);
    }

    public static void setLastAppVersion(String lastAppVersion) {
        getPreferences().edit().putString(lastAppVersionKey, lastAppVersion).apply();
    }

    public static boolean needsRestore() {
        return getPreferences().getBoolean(needsRestoreKey, false);
    }

    public static void setNeedsRestore(boolean needsRestore) {
        getPreferences().edit().putBoolean(needsRestoreKey, needsRestore).apply();
    }

    public static boolean shouldShowRateAppScreen() {
        return getPreferences().getBoolean(rateAppScreenKey, false);
    }

    public static void setShowRateAppScreen(boolean showRateApp) {
        getPreferences().edit().putBoolean(rateAppScreenKey, showRateApp).apply();
    }

    public static boolean isNotificationSoundEnabled() {
        // Sound and vibration both default to enabled when never set.
        return getPreferences().getBoolean(notificationSoundKey, true);
    }

    public static void setNotificationSoundEnabled(boolean sound) {
        getPreferences().edit().putBoolean(notificationSoundKey, sound).apply();
    }

    public static boolean isNotificationVibrateEnabled() {
        return getPreferences().getBoolean(notificationVibrateKey, true);
    }

    public static void setNotificationVibrateEnabled(boolean vibrate) {
        getPreferences().edit().putBoolean(notificationVibrateKey, vibrate).apply();
    }

    /**
     * The class lookup runs only on the first call. synchronized keeps two threads from probing at
     * the same time, and later calls just read the cached flag.
     */
    public static synchronized boolean isRunningEspresso() {
        if (espressoCache == null) {
            boolean espresso = false;

            try {
                // Succeeds only if the Espresso test library is loaded, which happens in
                // instrumentation tests. A normal app build throws ClassNotFoundException, so the
                // result stays false.
                Class.forName("androidx.test.espresso.Espresso");
                espresso = true;
            } catch (ClassNotFoundException ignored) {

            }

            espressoCache = new AtomicBoolean(espresso);
        }

        return espressoCache.get();
    }
}
