// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    AdProgressInfo getAdProgressInfo();

    void init(AdsRenderingSettings settings);

    void start();

    void pause();

    void resume();

    void destroy();
}
