/*
 * Runs IMA ads in a host VideoView and forwards their events to an AdsEventListener. startAds
 * resets state, wraps the view in an ImaVideoAdPlayer, builds a display container and a loader,
 * registers the loaded listener and requests the ad tag. When ads load, that listener keeps the
 * AdsManager, attaches handlers that map IMA events to PlayerEvent values and to content pause or
 * resume calls, and then calls init. handleTask does nothing until a manager has loaded; setMuted
 * does nothing and the two queries return false until startAds has created a player.
 */
package com.telvator.voltaxsdk.ima

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.VideoView

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

class ImaAdsProvider : AdsProvider {
    /**
     * Read each time an event fires, so setCallbacks can swap or clear the listener while ads run;
     * null drops every forwarded event.
     */
    var callbacks: AdsEventListener? = null
        private set
    private var adsLoader: AdsLoader? = null;
    /**
     * Set in the loaded listener and cleared by ADS_MANAGER_DESTROY or the next startAds; while
     * null, every handleTask command is a no-op.
     */
    private var adsManager: AdsManager? = null;
    /**
     * The volume choice passed to startAds, applied to the player only at the first STARTED event
     * of that run.
     */
    private var muted: Boolean = false
    private var imaSdkFactory: ImaSdkFactory = ImaSdkFactory.getInstance();
    /**
     * Replaced on every startAds; setMuted and the two queries go through it and fall back to
     * doing nothing or returning false while it is null.
     */
    private var videoPlayer: ImaVideoAdPlayer? = null;
    private var adDisplayContainer: AdDisplayContainer? = null;
    private val logTag = "MMAdsProvider";


    override fun setCallbacks(callbacks: AdsEventListener?) {
        this.callbacks = callbacks;
    }

    /**
     * Registers the listener that sets up the ads manager once ads are loaded.
     */
    private fun registerAdsLoadedListener() {
        // Each load result replaces adsManager, and the handlers below are attached to that
        // manager before init is called.
        adsLoader?.addAdsLoadedListener {
            adsManager = it.adsManager;

            // Attach event and error event listeners
            adsManager?.addAdErrorListener {
                Log.e(logTag, "Ad Error: ${it.error.message}");
                // The ad break is over, so the paused content plays again.
                callbacks?.onContentResumeRequested();
            }

            adsManager?.addAdEventListener{ event ->

                // skip logging progress events
                if(event.type != AdEvent.AdEventType.AD_PROGRESS)
                {
                    Log.d(logTag, "Event: ${event.type}");
                }


                // Stays null for IMA events with no PlayerEvent counterpart, so those never reach
                // onAdEvent.
                var mmEvent : PlayerEvent?;
                when(event.type) {
                    AdEvent.AdEventType.AD_BREAK_FETCH_ERROR -> {
                        mmEvent = null;
                        Log.e(logTag,"AD_BREAK_FETCH_ERROR");
                    }
                    AdEvent.AdEventType.LOADED -> {
                        mmEvent = PlayerEvent.EVENT_LOADED;
                        // Before the first ad starts, this only sets the player's muted flag,
                        // which its prepared listener turns into volume 0; STARTED later applies
                        // the startAds choice. E.g. with startAds(muted = false), LOADED flags the
                        // player as muted, a preparation in between sets volume 0, and the first
                        // STARTED sets volume 1.
                        if(!adsStarted){ videoPlayer?.isMuted = true; }
                    }
                    AdEvent.AdEventType.LOG -> {
                        mmEvent = null;
                        if(event.adData != null) Log.e(logTag, "LOG: ${event.adData}");
                    }
                    AdEvent.AdEventType.SKIPPED -> {
                        mmEvent = PlayerEvent.EVENT_SKIPPED;
                    }
                    AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                        // Content pause and resume go to their own callbacks rather than through
                        // onAdEvent.
                        callbacks?.onContentPauseRequested();
                        mmEvent = null;
                    }
                    AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                        callbacks?.onContentResumeRequested();
                        mmEvent = null;
                    }
                    AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                        mmEvent = PlayerEvent.EVENT_COMPLETE;
                    }
                    AdEvent.AdEventType.PAUSED -> {
                        mmEvent = PlayerEvent.EVENT_PAUSE;
                    }
                    AdEvent.AdEventType.RESUMED -> {
                        mmEvent = PlayerEvent.EVENT_RESUME;
                    }
                    AdEvent.AdEventType.TAPPED -> {
                        mmEvent = PlayerEvent.EVENT_TAPPED;
                    }
                    AdEvent.AdEventType.CLICKED -> {
                        mmEvent = PlayerEvent.EVENT_CLICKED;
                    }
                    AdEvent.AdEventType.STARTED -> {
                        mmEvent = PlayerEvent.EVENT_STARTED;
                        // adsStarted makes this run only on the first STARTED after startAds, so
                        // later ads keep whatever setMuted chose.
                        if(!adsStarted){
                            videoPlayer?.setMutedVolume(muted);
                            adsStarted = true;
                        }
                    }
                    AdEvent.AdEventType.FIRST_QUARTILE -> {
                        mmEvent = PlayerEvent.EVENT_FIRST_QUARTILE;
                    }
                    AdEvent.AdEventType.MIDPOINT -> {
                        mmEvent = PlayerEvent.EVENT_MIDPOINT;
                    }
                    AdEvent.AdEventType.THIRD_QUARTILE -> {
                        mmEvent = PlayerEvent.EVENT_THIRD_QUARTILE;
                    }
                    else -> {
                        mmEvent = null;
                    }
                }

                // Built for every event, including ones that are not forwarded; each field is null
                // when the event or its ad lacks it.
                val adData = AdEventData(
                    adsManager?.adProgressInfo?.currentTime,
                    event.ad?.duration,
                    event.ad?.adPodInfo?.adPosition,
                    event.ad?.contentType);

                if(mmEvent != null) callbacks?.onAdEvent(mmEvent, adData);
            }

            // Default rendering settings; the handlers are already attached when init runs, so
            // events raised from then on reach them.
            val adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings()

            // Initialize the ads manager.
            adsManager?.init(adsRenderingSettings);
        }
    }

    override fun isAdPlaying(): Boolean {
        return this.videoPlayer?.isPlaying ?: false;
    }

    override fun isMuted(): Boolean {
        // Returns the player's muted flag, which LOADED may set before the actual volume changes.
        return this.videoPlayer?.isMuted ?: false;
    }

    override fun setMuted(muted: Boolean) {
        // Changes the flag and the volume together; before startAds there is no player, so the
        // call is dropped.
        this.videoPlayer?.setMutedVolume(muted);
    }

    override fun handleTask(task: AdsManagerTask ){
        when(task){
            // Each command acts on the manager from the latest load; before a load or after
            // ADS_MANAGER_DESTROY it does nothing.
            AdsManagerTask.ADS_MANAGER_START -> {adsManager?.start() }
            AdsManagerTask.ADS_MANAGER_PAUSE -> { adsManager?.pause(); }
            AdsManagerTask.ADS_MANAGER_RESUME -> {  adsManager?.resume(); }
            AdsManagerTask.ADS_MANAGER_DESTROY -> {
                adsManager?.destroy();
                // Dropping the reference turns later commands into no-ops until the next load
                // supplies a manager.
                adsManager = null;
            }
        }
    }

    /**
     * Reset by startAds and set at the first STARTED; it gates both the load-time mute and the
     * one-time volume restore.
     */
    private var adsStarted: Boolean = false;

    override fun startAds(context: Context, adTagUrl: String, muted: Boolean, adUiContainer: ViewGroup, videoView: VideoView ) {

        // Reset state..
        adsStarted = false;
        this.muted = muted;
        // A manager left from an earlier run is destroyed and dropped before new ads are
        // requested.
        adsManager?.destroy();
        adsManager = null;

        // Create the ads loader and listen to success and error
        val adsLoaderSettings: ImaSdkSettings = imaSdkFactory.createImaSdkSettings()

        // The new player's constructor sets the view's completion, prepared and error listeners,
        // replacing any that were set before on that VideoView.
        videoPlayer = ImaVideoAdPlayer(videoView)

        adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(adUiContainer, videoPlayer);

        adsLoader = imaSdkFactory.createAdsLoader(context, adsLoaderSettings, adDisplayContainer)
        adsLoader?.addAdErrorListener {
            // handle ads loader error
            println("Ad Error: ${it.error.message}");
        }
        // Must come after adsLoader is assigned, because it registers on whatever loader the field
        // holds at that moment.
        registerAdsLoadedListener()

        // Create the ads request
        val adRequest = imaSdkFactory.createAdsRequest()
        adRequest.adTagUrl = adTagUrl;

        Log.d(logTag, "Request ads, tag: $adTagUrl");

        // The result arrives later through the loaded listener or the loader's error listener.
        adsLoader?.requestAds(adRequest)
    }
}
