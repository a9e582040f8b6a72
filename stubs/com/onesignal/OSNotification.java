// Stand-in for the OneSignal push SDK: no registry here serves it and no push server can be had.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String title;
    private final String body;
    private final String launchURL;
    private final JSONObject additionalData;

    public OSNotification(String title, String body, String launchURL, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.launchURL = launchURL;
        this.additionalData = additionalData;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getLaunchURL() {
        return launchURL;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
