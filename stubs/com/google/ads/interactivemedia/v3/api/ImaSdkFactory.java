// Stand-in for the Google IMA SDK: no registry here serves it. No ad is fetched: requests answer no fill.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class ImaSdkFactory {
    private static final ImaSdkFactory instance = new ImaSdkFactory();
    public static AdsLoader lastAdsLoader;

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer(container, player);
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new AdsRenderingSettings();
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    /**
     * Ignores its arguments and keeps the loader in lastAdsLoader, a field the IMA SDK lacks.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        lastAdsLoader = new AdsLoader();
        return lastAdsLoader;
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
