/*
 * Holds a private SDK readiness flag that callers can read but not change.
 */
package com.telvator.voltaxsdk

object SdkState {
    private var ready: Boolean = false;
    fun isReady(): Boolean {
        return this.ready;
      }
}
