// Stand-in for comScore analytics: no registry here serves it. It keeps its settings, measures nothing.
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    private static Context appContext;
    private static String customerC2;
    private static String publisherSecret;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setCustomerC2(String c2) {
        customerC2 = c2;
    }

    public static void setPublisherSecret(String secret) {
        publisherSecret = secret;
    }
}
