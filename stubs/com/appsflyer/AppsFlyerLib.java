// Stand-in for the AppsFlyer attribution SDK: no registry here serves it. Nothing is tracked or sent.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        return this;
    }

    public void start(Context context) {
    }
}
