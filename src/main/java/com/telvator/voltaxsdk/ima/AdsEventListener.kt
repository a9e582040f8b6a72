/*
 * Receives mapped ad events, plus requests to pause or resume the main content.
 */
package com.telvator.voltaxsdk.ima

interface AdsEventListener{
    fun onAdEvent(event: PlayerEvent, data: AdEventData?);
    fun onContentPauseRequested();
    fun onContentResumeRequested();
}
