/*
 * Adapts an Android VideoView to the IMA VideoAdPlayer interface. IMA calls loadAd to set the
 * media URI, playAd to start it, and pauseAd or stopAd to halt it. The view's completion and error
 * listeners, set in init, report onEnded or onError to every registered callback. While an ad
 * plays, a timer pushes progress to the callbacks every 250 ms, and getAdProgress reports
 * not-ready until playAd has marked the media prepared and the view has a positive duration. The
 * muted flag becomes the actual volume when the view prepares and whenever setMutedVolume is
 * called.
 */
package com.telvator.voltaxsdk.ima

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.widget.VideoView

import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

import java.util.concurrent.CopyOnWriteArrayList
import java.util.Timer
import java.util.TimerTask

class ImaVideoAdPlayer(private val videoView: VideoView) : VideoAdPlayer {

    private var currentMedia: AdMediaInfo? =null;
    /**
     * A copy-on-write list lets the timer thread iterate while IMA adds or removes callbacks.
     */
    private val callbacks = CopyOnWriteArrayList<VideoAdPlayer.VideoAdPlayerCallback>();
    /**
     * Captured in the prepared listener; until then it is null, and setMutedVolume only records
     * the flag.
     */
    private var mediaPlayer: MediaPlayer? = null;
    /**
     * Set by playAd and reset by loadAd, rather than by the view's own prepare event.
     */
    private var prepared: Boolean = false;
    private var pausedPosition : Int? = null;
    private var muted:Boolean = false;
    private var progressTimer: Timer? = null;

    init {
        videoView.setOnCompletionListener { player: MediaPlayer ->
            stopProgressTimer();
            callbacks.forEach{
                it.onEnded(currentMedia);
            }
        };
        videoView.setOnPreparedListener { player: MediaPlayer ->
            mediaPlayer = player;
            if(muted){
                player.setVolume(0f, 0f);
            }else{
                player.setVolume(1f, 1f);
            }
        };
        videoView.setOnErrorListener { player: MediaPlayer, what: Int, extra: Int ->
            stopProgressTimer();
            callbacks.forEach{
                it.onError(currentMedia);
            }
            // Returning true marks the error as handled, so the view does not go on to call the
            // completion listener, and onEnded is not reported after onError.
            return@setOnErrorListener true;
        };
    }

    val isPlaying: Boolean
        get() = videoView.isPlaying
    var isMuted: Boolean
        get() = muted;
        set(value) {
            muted = value;
        };

    fun setMutedVolume(muted: Boolean) {
        this.muted = muted;
        try {
            if(this.muted){
                this.mediaPlayer?.setVolume(0f, 0f);
            }else{
                this.mediaPlayer?.setVolume(1f, 1f);
            }
        }catch(error: Error){
            Log.e("MMVideoAdPlayer", error.toString());
        }
    }

    private fun startProgressTimer(){
        // Keeps a single timer, so repeated playAd calls without a stop do not stack extra timers.
        if(this.progressTimer != null) {
            return;
        }
        this.progressTimer = Timer();
        val task = object : TimerTask() {
            override fun run() {
                    callbacks.forEach{
                        it.onAdProgress(currentMedia, getAdProgress());
                    }
                }
            }
        // The first update fires after 250 ms and then every 250 ms, on the timer's own thread.
        this.progressTimer?.schedule(task, 250,250);
    }

    private fun stopProgressTimer(){
        this.progressTimer?.cancel();
        this.progressTimer = null;
    }

    override fun loadAd(mediaInfo: AdMediaInfo?, adPodInfo: AdPodInfo?) {
        this.currentMedia = mediaInfo;
        this.prepared=false
        val url = mediaInfo?.url
        if (url != null) this.videoView.setVideoURI(Uri.parse(url))

    }
    override fun pauseAd(mediaInfo: AdMediaInfo?) {
        stopProgressTimer();
        pausedPosition =  videoView.getCurrentPosition();
        videoView.pause();
    }
    override fun removeCallback(callback: VideoAdPlayer.VideoAdPlayerCallback?) {
        if (callback != null) callbacks.remove(callback);
    }

    override fun addCallback(callback: VideoAdPlayer.VideoAdPlayerCallback?) {
        if (callback != null) callbacks.add(callback);
    }
    override fun stopAd(mediaInfo: AdMediaInfo?) {
        stopProgressTimer();
        videoView.stopPlayback();
    }

    override fun getVolume(): Int {
        // Always reports full volume, even while muted.
        return 100;
    }

    override fun getAdProgress(): VideoProgressUpdate {
            // E.g. when prepared, with a duration of 30000 ms and a position of 7500 ms, the
            // result is an update of (7500, 30000); a duration of 0 or less gives
            // VIDEO_TIME_NOT_READY.
            return if (prepared && videoView.duration > 0) {
                VideoProgressUpdate(
                    videoView.currentPosition.toLong(),
                    videoView.duration.toLong())
            } else {
                VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        }
    override fun playAd(mediaInfo: AdMediaInfo?) {
        startProgressTimer();
        if(prepared){
            videoView.start()
        }else{
            // The first play marks the media prepared, so progress reports begin once the view
            // knows its duration.
            prepared = true;
            videoView.start();
        }
    }
    override fun release() {
        stopProgressTimer();
    }
}
