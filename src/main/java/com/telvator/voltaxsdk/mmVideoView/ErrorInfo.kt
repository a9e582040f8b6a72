/*
 * Holds one error's message, numeric code and whether it is fatal.
 */
package com.telvator.voltaxsdk.mmVideoView

class ErrorInfo(
    private val message: String,
    private val errorCode: Int,
    private val fatal: Boolean
)
