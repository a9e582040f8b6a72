/*
 * Hosts a web page that runs the video player, with an ad layer above it. load enables JavaScript,
 * registers the bridge under a fixed name and opens the player page with its ids as query
 * parameters. The page then calls back through the listener methods here. Those calls come off the
 * main thread, so ad starts and height changes are posted to the main handler before they touch
 * views, while errors are only recorded in lastError.
 */
package com.telvator.voltaxsdk.mmVideoView

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.VideoView
import com.telvator.voltaxsdk.ima.AdsProvider
import com.telvator.voltaxsdk.ima.ImaAdsProvider

/**
 * The video player view: a web page runs the player and talks to this view through
 * VideoViewJsBridge, whose messages arrive off the main thread; ad opportunities play through an
 * AdsProvider in a VideoView over the page.
 */
class MMVideoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    VideoViewJsBridge.JsBridgeListener {

    val webView: WebView = WebView(context)
    val adVideoView: VideoView = VideoView(context)
    val adContainer: FrameLayout = FrameLayout(context)
    var adsProvider: AdsProvider = ImaAdsProvider()
    var lastError: ErrorInfo? = null
        private set
    private val bridge = VideoViewJsBridge()
    private var activity: Activity? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        adContainer.addView(adVideoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The ad container is added after the web view, so it draws over the page.
        addView(adContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        bridge.setListener(this)
    }

    /**
     * Loads the player page of [playerId] for [contentId]; [mediaId] picks one video when given.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun load(activity: Activity, playerId: String, contentId: String, mediaId: String?) {
        this.activity = activity
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "VoltaxBridge")
        val url = Uri.parse(PLAYER_URL).buildUpon()
            .appendQueryParameter("playerId", playerId)
            .appendQueryParameter("contentId", contentId)
        // When mediaId is null the parameter is left out entirely rather than sent empty.
        if (mediaId != null) url.appendQueryParameter("mediaId", mediaId)
        webView.loadUrl(url.build().toString())
    }

    override fun onError(errorCode: Int, message: String, isFatalError: Boolean) {
        lastError = ErrorInfo(message, errorCode, isFatalError)
    }

    override fun onAdOpportunity(adTagUrl: String, isMuted: Boolean) {
        // Falls back to the view's own context when load has not set an activity yet.
        mainHandler.post { adsProvider.startAds(activity ?: context, adTagUrl, isMuted, adContainer, adVideoView) }
    }

    override fun onPageLoaded() {}

    override fun onPlayerLoaded() {}

    override fun onHeightChanged(height: Int) {
        mainHandler.post {
            // Without layout params yet, a MATCH_PARENT width is used; its height is overwritten
            // on the next line.
            val params = layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            // The reported height is treated as dp and scaled by density: 200 at density 2.0
            // becomes 400 px.
            params.height = (height * resources.displayMetrics.density).toInt()
            layoutParams = params
        }
    }

    companion object {
        const val PLAYER_URL = "https://player.voltax.io/player.html"
    }
}
