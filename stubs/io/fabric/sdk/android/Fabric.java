// Stand-in for Fabric (crash reporting kit host): no registry here serves it. Nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static boolean initialized = false;

    public static void with(Context context, Object... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
