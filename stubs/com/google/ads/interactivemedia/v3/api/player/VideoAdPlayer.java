// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api.player;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onEnded(AdMediaInfo mediaInfo);

        void onError(AdMediaInfo mediaInfo);

        void onAdProgress(AdMediaInfo mediaInfo, VideoProgressUpdate progress);
    }

    void loadAd(AdMediaInfo mediaInfo, AdPodInfo adPodInfo);

    void playAd(AdMediaInfo mediaInfo);

    void pauseAd(AdMediaInfo mediaInfo);

    void stopAd(AdMediaInfo mediaInfo);

    void release();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    int getVolume();

    VideoProgressUpdate getAdProgress();
}
