/*
 * Carries an ad's time, duration, pod position and content type; only content type is readable.
 */
package com.telvator.voltaxsdk.ima

class AdEventData(private val currentTime:Double?, private val duration:Double?, private val adPosition:Int?, private val contentType:String?) {
    fun getContentType():String?{
        return this.contentType;
    }
}
