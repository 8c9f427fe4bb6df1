/*
 * Small date helpers: the current time, the whole minutes between two dates, and whether two dates
 * fall on the same calendar day.
 */
package com.quavafen;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    public static Date now() {
        return new Date();
    }

    public static long getMinutesDifference(Date from, Date to) {
        // The division truncates toward zero: 90 seconds gives 1, and -90 seconds gives -1.
        return (to.getTime() - from.getTime()) / 60000L;
    }

    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Compares in the default time zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
