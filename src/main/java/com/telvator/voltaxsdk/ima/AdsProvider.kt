/*
 * Abstracts an ad backend. startAds requests ads into a UI container and a video view, handleTask
 * then drives the ads manager, and the listener given to setCallbacks receives mapped events and
 * content pause or resume requests.
 */
package com.telvator.voltaxsdk.ima

import android.content.Context
import android.view.ViewGroup
import android.widget.VideoView

interface AdsProvider {
    fun startAds(context: Context, adTagUrl: String, muted: Boolean, adUiContainer: ViewGroup, videoView: VideoView);
    fun setCallbacks(callbacks: AdsEventListener?);
    fun handleTask(task: AdsManagerTask);
    fun setMuted(muted: Boolean);
    fun isAdPlaying(): Boolean;
    fun isMuted(): Boolean;
}
