/*
 * Runs plain JUnit checks of DateUtils.Companion: truncation to the minute, today's bounds in the
 * default time zone, and picking the newest date from a list of values.
 */
package com.garlerex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

    /**
     * Builds values that differ only in their date.
     */
    private static GarlerexDynamicValue valueAt(long time) {
        return new GarlerexDynamicValue("token", new Date(time), 1, 1, 0, 1.0, null, null, null, null);
    }

    @Test
    public void minuteDateCutsSecondsAndMilliseconds() {
        // 179999 ms is 2 min 59.999 s, so it truncates to 120000. A time already on a full minute
        // stays as it is.
        assertEquals(new Date(120000), DateUtils.Companion.getMinuteDate(179999));
        assertEquals(new Date(180000), DateUtils.Companion.getMinuteDate(180000));
    }

    @Test
    public void dayBoundsSpanToday() {
        long start = DateUtils.Companion.getStartOfDayTimestamp();
        long end = DateUtils.Companion.getEndOfDayTimestamp();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        // The sum of these non-negative fields is 0 only if each one is 0, that is, at local
        // midnight.
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND));
        assertTrue(start <= System.currentTimeMillis() && System.currentTimeMillis() <= end);
        // If end + 1 lands on the next midnight, end is the day's last millisecond.
        calendar.setTimeInMillis(end + 1);
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.MILLISECOND));
    }

    @Test
    public void lastLocalTimestampIsTheNewestValueElseTheLastUpload() {
        Date lastUpload = new Date(5);
        // The input is out of order, so the result must be the maximum (30), not the last element.
        // An empty list falls back to the last upload date.
        assertEquals(new Date(30), DateUtils.Companion.getLastLocalTimestamp(Arrays.asList(valueAt(10), valueAt(30), valueAt(20)), lastUpload));
        assertEquals(lastUpload, DateUtils.Companion.getLastLocalTimestamp(Collections.emptyList(), lastUpload));
    }
}
