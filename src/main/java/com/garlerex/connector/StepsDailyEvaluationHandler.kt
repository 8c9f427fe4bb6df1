/*
 * Builds one daily step total and uploads it. upload asks GarlerexDBManager for the values stored
 * between today's start and end timestamps and keeps the STEPS entries. It sums them into a single
 * GarlerexDynamicValue and sends it through DataUploader. It logs an error when the upload fails
 * or no steps exist. The companion's decodeString builds the log tag and messages from charTable.
 */
package com.garlerex.connector

import android.content.Context
import android.util.Log
import java.nio.charset.Charset
import java.util.Date

class StepsDailyEvaluationHandler(
        private val context: Context,
        private val accessToken: String,
        private val appId: String,
        private val appSecret: String
) {

    // Sums today's step values into a single daily value and uploads it
    fun upload() {
        val startOfDay = DateUtils.getStartOfDayTimestamp()
        val endOfDay = DateUtils.getEndOfDayTimestamp()
        val dynamicValues = GarlerexDBManager(context).getDynamicValues(startOfDay, endOfDay)

        val steps = dynamicValues.filter {
            it.type == DynamicValueType.STEPS.type
        }
        val dynamicValue: DynamicValue? = if (steps.isNotEmpty()) {
            // Every step entry must carry a doubleValue, or the `!!` throws. toLong truncates
            // toward zero, so 1200.0 + 350.7 = 1550.7 becomes 1550.
            val stepsSum = steps.sumByDouble { it.doubleValue!! }
            // The userId comes from the first step entry. The timestamp comes from a fresh call to
            // getEndOfDayTimestamp, not the endOfDay local.
            GarlerexDynamicValue(
                    steps.first().userId,
                    Date(DateUtils.getEndOfDayTimestamp()),
                    DataSourceType.GARLEREX_CONNECTOR.rawValue,
                    DynamicValueType.STEPS.type,
                    1,
                    null,
                    stepsSum.toLong()
            )
        } else null

        if (dynamicValue != null) {
            val response = DataUploader(context)
                    .uploadDynamicValues(accessToken, appId, appSecret, listOf(dynamicValue), DataSourceType.GARLEREX_CONNECTOR)

            // A null response logs nothing, and a successful one is silent too.
            response?.let {
                if (!it.isSuccessful) {
                    Log.e(decodeString("", true, intArrayOf()).intern(),
                            decodeString("", false, intArrayOf()).intern() + response.errorMessage)
                }
            }
        } else {
            // With no step entries nothing is uploaded, and only an error is logged.
            Log.e(decodeString("", true, intArrayOf()).intern(), decodeString("", true, intArrayOf()).intern())
        }
    }

    companion object {
        private val charTable: CharArray = CharArray(0)

        // Takes a slice of charTable, re-encodes it by the flag bytes, rotates it,
        // optionally reverses it and shifts every char down by the offset
        private fun decodeString(flags: String?, reverse: Boolean, params: IntArray): String {
            val flagBytes = flags?.toByteArray(Charset.forName(""))
            // params must hold at least four entries, in the order start, length, offset,
            // rotation.
            val start = params[0]
            val length = params[1]
            val offset = params[2]
            val rotation = params[3]
            var chars = CharArray(length)
            System.arraycopy(charTable, start, chars, 0, length)
            if (flagBytes != null) {
                val decoded = CharArray(length)
                // Each output code is twice the input code, plus the flag bit, minus the previous
                // output code, where previous starts at 0. For example, 65 with flag 1 gives 131,
                // then 66 with flag 0 gives 132 - 131 = 1.
                var previous = 0
                for (index in 0 until length) {
                    decoded[index] = if (flagBytes[index].toInt() == 1) {
                        ((chars[index].code shl 1) + 1 - previous).toChar()
                    } else {
                        ((chars[index].code shl 1) - previous).toChar()
                    }
                    previous = decoded[index].code
                }
                chars = decoded
            }
            // This rotates left by rotation, which must not exceed length. With length 5 and
            // rotation 2, "abcde" becomes "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val rest = length - rotation
                System.arraycopy(copy, 0, chars, rest, rotation)
                System.arraycopy(copy, rotation, chars, 0, rest)
            }
            // Reversal runs after rotation, so swapping these steps changes the result.
            if (reverse) {
                val reversed = CharArray(length)
                for (index in 0 until length) {
                    reversed[index] = chars[length - index - 1]
                }
                chars = reversed
            }
            // The shift applies only when the offset is positive; zero or a negative offset leaves
            // the codes as they are.
            if (offset > 0) {
                for (index in 0 until length) {
                    chars[index] = (chars[index].code - params[2]).toChar()
                }
            }
            return String(chars)
        }
    }
}
