/*
 * Caches two imported classes' canonical names at initialization; a() and b() return them.
 */
package com.onesignal.a

import com.onesignal.a.a.b_2
import com.onesignal.a.a.d_2

object a_2 {
    private val b: String = b_2::class.java.canonicalName as String
    private val c: String = d_2::class.java.canonicalName as String

    fun a(): String = b

    fun b(): String = c
}
