// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {
    enum AdEventType {
        AD_BREAK_FETCH_ERROR, LOADED, LOG, SKIPPED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED, PAUSED, RESUMED, TAPPED, CLICKED, STARTED, FIRST_QUARTILE, MIDPOINT,
        THIRD_QUARTILE, AD_PROGRESS
    }

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    AdEventType getType();

    Ad getAd();

    Map<String, String> getAdData();
}
