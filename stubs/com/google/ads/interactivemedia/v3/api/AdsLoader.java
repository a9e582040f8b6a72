// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches no ad: every request reports a no-fill error to the error listeners.
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    public final List<AdsRequest> requests = new ArrayList<>();

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        requests.add(request);
        final AdErrorEvent event = new AdErrorEvent(new AdError("No ads: " + request.getAdTagUrl()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
            }
        });
    }
}
