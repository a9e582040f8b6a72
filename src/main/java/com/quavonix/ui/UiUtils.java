/*
 * Posts a callback to a handler on the main looper, so it runs on the main thread after at least
 * the given delay, whichever thread calls runDelayed.
 */
package com.quavonix.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread after a delay.
 */
public class UiUtils {

    public interface UiCallback {
        void run();
    }

    public static void runDelayed(long delayMillis, final UiCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        }, delayMillis);
    }
}
