/*
 * Forwards JSON messages posted by page JavaScript to one settable JsBridgeListener. postMessage
 * parses each message, passes a non-empty "action" to dispatchAction, which reads that action's
 * fields and calls the matching listener method, then forwards a non-zero "height", so one message
 * can fire both. With no listener set, nothing is called.
 */
package com.telvator.voltaxsdk.mmVideoView

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException

class VideoViewJsBridge {

    private var listener: JsBridgeListener? = null

    fun setListener(newListener: JsBridgeListener?) {
        listener = newListener
    }

    /**
     * Receives the events that the page's JavaScript posts through this bridge.
     */
    interface JsBridgeListener {
        fun onError(errorCode: Int, message: String, isFatalError: Boolean)

        @Throws(UnsupportedEncodingException::class)
        fun onAdOpportunity(adTagUrl: String, isMuted: Boolean)

        fun onPageLoaded()

        fun onPlayerLoaded()

        fun onHeightChanged(height: Int)
    }

    /**
     * Exposed to page JavaScript by WebView, which invokes it off the UI thread.
     */
    @JavascriptInterface
    @Throws(UnsupportedEncodingException::class)
    fun postMessage(message: String) {
        try {
            val data = JSONObject(message)

            if ("" != data.optString("action")) {
                dispatchAction(data)
            }

            // optInt gives 0 for an absent or non-numeric "height", so height 0 is never reported.
            if (data.optInt("height") != 0) {
                dispatchHeight(data.optInt("height"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    private fun dispatchAction(data: JSONObject) {
        val action = data.getString("action")

        // Unrecognised actions are ignored.
        when (action) {
            "error" -> {
                val errorCode = data.getInt("errorCode")
                val errorMessage = data.getString("errorMessage")
                val isFatal = data.getBoolean("isFatalError")
                listener?.onError(errorCode, errorMessage, isFatal)
            }
            "onAdOpportunity" -> {
                val tag = data.getString("tag")
                val isMuted = data.getBoolean("isMuted")
                listener?.onAdOpportunity(tag, isMuted)
            }
            "pageLoaded" -> listener?.onPageLoaded()
            "playerLoaded" -> listener?.onPlayerLoaded()
        }
    }

    private fun dispatchHeight(height: Int) {
        listener?.onHeightChanged(height)
    }

}
