package com.garlerex.connector

import java.util.Calendar
import java.util.Date

class DateUtils {
    companion object {
        // the given time with seconds and milliseconds cut off
        fun getMinuteDate(timestamp: Long): Date = Date(timestamp - timestamp % 60000L)

        fun getStartOfDayTimestamp(): Long {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }

        fun getEndOfDayTimestamp(): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = getStartOfDayTimestamp()
            calendar.add(Calendar.DAY_OF_MONTH, 1)
            return calendar.timeInMillis - 1
        }

        // when values of this type were last uploaded for this token; the epoch when never
        fun getLastUploadTimestamp(accessToken: String, valueType: String): Date =
            Date(AppPreferences.preferences.getLong(accessToken + "_lastUpload_" + valueType, 0L))

        // the newest timestamp among the values, else the given date
        fun getLastLocalTimestamp(values: List<DynamicValue>, lastUpload: Date): Date =
            values.maxOfOrNull { it.timestamp } ?: lastUpload
    }
}
