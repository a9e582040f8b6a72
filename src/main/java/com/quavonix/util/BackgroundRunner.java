package com.quavonix.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task's work off the main thread, then its done step on the main thread.
 */
public class BackgroundRunner {

    public interface Task {
        void work();

        void done();
    }

    public static void run(final Task task) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.work();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.done();
                    }
                });
            }
        }).start();
    }
}
