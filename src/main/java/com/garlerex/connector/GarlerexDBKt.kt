/*
 * Holds file-level decoding state and exposes database constants, where the name is rebuilt on
 * every read by decodeString from keyTable, key and the two reverse flags. decodeString picks its
 * branch from those flags, with reverseBytes checked first, so the char and int branches run only
 * when it is false.
 */
@file:JvmName("GarlerexDBKt")

package com.garlerex.connector

import java.nio.charset.Charset

private var reverseChars = true
private var key = 294
private var keyTable: CharArray = CharArray(0)
private var reverseBytes = true

/**
 * The getter recomputes the name on each read and interns it, so repeated reads share one String
 * instance.
 */
val DATABASE_NAME: String
    get() {
        return decodeString(null, 127, null, "").intern()
    }
val DATABASE_VERSION: Int
    get() {
        return 11
    }

// Looks every code up in keyTable (bytes shifted by +i, chars and ints by -i),
// subtracts key and returns the characters in reverse order
private fun decodeString(s: String?, i: Int, ia: IntArray?, ba1: String?): String {
    // ISO-8859-1 maps each char to exactly one byte, so the byte array has one entry per input
    // char.
    val charset = Charset.forName("ISO-8859-1")
    val by = ba1?.toByteArray(charset)
    val chs = s?.toCharArray()
    val kt = keyTable
    val k = key
    if (reverseBytes) {
        var str = ""
        // This branch needs ba1 to be non-null, or the `!!` throws a NullPointerException.
        val obs = CharArray(by!!.size)
        for ((index, element_by) in by.withIndex()) {
            // Kotlin bytes are signed, so the index spans from i - 128 to i + 127; with the
            // getter's i of 127 it runs from 0 to 254.
            obs[index] = (kt[element_by + i].code - k).toChar()
        }
        obs.reverse()
        str += String(obs)
        return str
    }
    if (reverseChars) {
        var str = ""
        // The char branch needs s to be non-null, and the int branch below needs ia to be
        // non-null.
        val cbs = CharArray(chs!!.size)
        for ((index, element_chs) in chs.withIndex()) {
            cbs[index] = (kt[element_chs.code - i].code - k).toChar()
        }
        cbs.reverse()
        str += String(cbs)
        return str
    }
    var str = ""
    val cis = CharArray(ia!!.size)
    for ((index, element_ia) in ia.withIndex()) {
        cis[index] = (kt[element_ia - i].code - k).toChar()
    }
    cis.reverse()
    str += String(cis)
    return str
}
