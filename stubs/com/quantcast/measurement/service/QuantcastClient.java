// Stand-in for Quantcast Measure: no registry here serves it. Counts started activities, sends nothing.
package com.quantcast.measurement.service;

import android.app.Activity;
import android.content.Context;

public class QuantcastClient {
    private static int activeActivities = 0;

    public static void activityStart(Context context, String apiKey, String userId, String[] labels) {
        activeActivities++;
    }

    public static void activityStart(Activity activity) {
        activeActivities++;
    }

    public static void activityStop() {
        if (activeActivities > 0) {
            activeActivities--;
        }
    }
}
