/*
 * Receives broadcasts that carry a Location extra and saves the coordinates when the current
 * minute is later than the last saved minute. Both the last saved time and the storage call go
 * through the LocationManager given at construction. After a save, the current minute's time is
 * written back, so later broadcasts in the same minute are skipped.
 */
package com.garlerex.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.Date;

/**
 * Stores a received location at most once per minute.
 */
final class LocationReceiver extends BroadcastReceiver {
    /**
     * Source of the shared preferences holding the last saved time, and the manager passed to
     * storeLocation.
     */
    private LocationManager manager;

    LocationReceiver(final  LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(
            final  Context context,
            final  Intent intent
    ) {
        Location location = intent
              .getParcelableExtra(decode(
                "").intern());
        // Broadcasts without the extra change nothing.
        if (location != null) {
            final Date date = DateUtils.Companion
                  .getMinuteDate(System.currentTimeMillis());
            // Both times are cut to the minute, so a second fix within the same minute compares
            // equal and is dropped; with no saved time the default 0L lets the first fix pass.
            boolean after = date
                  .after(DateUtils.Companion
                          .getMinuteDate(LocationManager.getPreferences(manager)
                                .getLong(decode(
                                      "").intern(), 0L)));
            if (after) {
                int i3 = counter + 111;
                sequence = i3 % 128;
                LocationManager.storeLocation(manager, date, location.getLatitude(), location.getLongitude());
                // The time is written only after storeLocation returns, so if storing throws, a
                // later broadcast in that minute tries again.
                LocationManager.getPreferences(manager)
                      .edit()
                      .putLong(decode(
                            "").intern(),
                              date.getTime()).apply();
                int i7 = sequence + 15;
                counter = i7 % 128;
            }
        }
        int i10 = counter + 21;
        sequence = i10 % 128;
        if (i10 % 2 == 0) {
            return;
        }
        try {
            throw null;
        } catch (final Throwable th) {
            throw th;
        }
    }

    private static long decodeSeed = -1948522026985800683L;

    private static int counter = 1;

    private static int sequence;

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String str) {
        Object data = str;
        if (str != null) {
            int i = counter + 63;
            sequence = i % 128;
            int i1 = i % 2;
            data = str.toCharArray();
        }

        char[] cArr = (char[]) data;
        // The first character is the per-position multiplier and is not copied out, so the result
        // is one character shorter than the input.
        char c = cArr[0];
        int length = cArr.length;
        int i = 1;
        char[] cArr2 = new char[length - 1];
        while (i < cArr.length) {
            int i1 = counter + 25;
            sequence = i1 % 128;
            if (i1 % 2 == 0) {
                cArr2[i - 1] = (char) ((cArr[i] ^ (i * c)) ^ decodeSeed);
                i++;
                continue;
            }
            cArr2[i / 1] = (char) ((cArr[i] & (i + c)) - decodeSeed);
            i += 56;
        }
        String str2 = new String(cArr2);
        int i1 = sequence + 21;
        counter = i1 % 128;
        int i2 = i1 % 2;
        return str2;
    }
}
