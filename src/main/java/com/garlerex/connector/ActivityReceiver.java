/*
 * Collects activity-recognition batches delivered by broadcast and, once per new minute, turns
 * them into stored per-minute records. Each received list is appended to the tracker's shared
 * activityBatches. When the current minute is later than the minute saved in the tracker's
 * preferences, the batches are scored by summed confidence. The winning type is mapped to an
 * activity code and a binary value type, and one pair of values is written for every minute since
 * the saved one. The saved minute then moves forward, so later broadcasts in the same minute only
 * add batches.
 */
package com.garlerex.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityReceiver extends BroadcastReceiver {

    /**
     * Subtracted from every character in decode after delta has been added.
     */
    private static int charOffset = 62;

    /**
     * Owner of the shared batch list, preferences and context; batches are appended to its list,
     * and the list is replaced with a fresh one after each aggregation.
     */
    private ActivityTracker tracker;

    ActivityReceiver(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ArrayList<DetectedActivity> recognizedActivities = intent
                .getParcelableArrayListExtra(
                        decode(16, 153, "", false, 35).intern()
                );
        // A broadcast without the list extra is ignored entirely, including the minute bookkeeping
        // below.
        if (recognizedActivities != null) {
            tracker.activityBatches.add(recognizedActivities);
            Date minuteLimit = DateUtils.Companion.getMinuteDate(System.currentTimeMillis());
            // Reads 0L when no minute has been stored yet, which the check below treats as a first
            // run.
            Date lastMinute = DateUtils.Companion.getMinuteDate(
                    tracker.preferences.getLong(decode(7, 139, "", false, 12).intern(), 0L)
            );
            // aggregate once a new minute has started
            if (minuteLimit.after(lastMinute)) {
                // On a first run, or with nothing collected, nothing is written. The minute is
                // still saved below, so batches kept now are aggregated at the next new minute.
                if (lastMinute.getTime() > 0
                        && !tracker.activityBatches.isEmpty()
                ) {
                    Map<Integer, Integer> activityStatistics = new HashMap<>();
                    // Seeds a zero score for types 0 to 8 except ON_FOOT, TILTING and 6. This
                    // leaves IN_VEHICLE, ON_BICYCLE, STILL, UNKNOWN, WALKING and RUNNING as the
                    // only candidates.
                    for (int i = 0; i < 9; i++) {
                        if (i != DetectedActivity.ON_FOOT
                                && i != DetectedActivity.TILTING
                                && i != 6) {
                            activityStatistics.put(i, 0);
                        }
                    }
                    for (List<DetectedActivity> recognizedBatch : tracker.activityBatches) {
                        for (DetectedActivity activity : recognizedBatch) {
                            // Excluded types are skipped here. Any other type without a seeded
                            // key, such as one above 8, is dropped by the null check below.
                            switch (activity.getType()) {
                                case DetectedActivity.ON_FOOT:
                                case DetectedActivity.TILTING:
                                case 6:
                                    continue;
                            }
                            Integer numOccurs = activityStatistics.get(activity.getType());
                            if (numOccurs != null) {
                                // Confidence is summed, not counted: batches {STILL 60, WALKING
                                // 30} and {WALKING 50} give STILL 60 and WALKING 80, so WALKING
                                // wins.
                                activityStatistics.put(activity.getType(), numOccurs + activity.getConfidence());
                            }
                        }
                    }
                    // activity type with the highest summed confidence
                    Map.Entry<Integer, Integer> maxType = Collections.max(activityStatistics.entrySet(),
                            new Comparator<Map.Entry<Integer, Integer>>() {
                                @Override
                                public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
                                    return o1.getValue() - o2.getValue();
                                }
                            });
                    // Ties go to whichever entry Collections.max meets first in the map's
                    // iteration order. If every batch held only excluded types, all scores are 0
                    // and such a tie decides the type.
                    int recognizedType = maxType.getKey();
                    //Clear the activityBatches
                    tracker.activityBatches = new ArrayList<>();
                    //Log the recognized activityType
                    GarlerexDBManager dbManager = new GarlerexDBManager(tracker.context);
                    String accessToken = new Credentials().getAccessToken();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(minuteLimit);
                    List<GarlerexDynamicValue> dynamicValues = new ArrayList<>();
                    // Walks back from the current minute one step at a time until it reaches the
                    // saved minute, which is excluded. For example, saved 10:02 and current 10:05
                    // give 10:05, 10:04 and 10:03, which is six values in all, each minute with
                    // the same recognized type.
                    while (lastMinute.before(calendar.getTime())) {
                        Date time = calendar.getTime();
                        // Both values start with defaults. The switch below overwrites the
                        // activity code and the type of activeTime, while the true argument of
                        // activeTime is kept.
                        GarlerexDynamicValue activityType = new GarlerexDynamicValue(accessToken, time,
                                DataSourceType.GARLEREX_CONNECTOR.getRawValue(),
                                DynamicValueType.ACTIVITY_TYPE.getType(), 1, null,
                                null, null, null, null);

                        GarlerexDynamicValue activeTime = new GarlerexDynamicValue(accessToken, time,
                                DataSourceType.GARLEREX_CONNECTOR.getRawValue(), DynamicValueType.ACTIVE_BINARY.getType(),
                                2, null,
                                null, true, null, null);
                        // UNKNOWN and any unmatched type fall to the default pair of ACTIVE_BINARY
                        // and 104. TILTING and ON_FOOT cannot win because they were never seeded.
                        switch (recognizedType) {
                            case DetectedActivity.IN_VEHICLE:
                                activeTime.setType(DynamicValueType.TRANSPORT_BINARY.getType());
                                activityType.setLongValue(108L);
                                break;
                            case DetectedActivity.ON_BICYCLE:
                                activeTime.setType(DynamicValueType.BIKE_BINARY.getType());
                                activityType.setLongValue(107L);
                                break;
                            case DetectedActivity.WALKING:
                                activeTime.setType(DynamicValueType.WALK_BINARY.getType());
                                activityType.setLongValue(105L);
                                break;
                            case DetectedActivity.STILL:
                                activeTime.setType(DynamicValueType.REST_BINARY.getType());
                                activityType.setLongValue(103L);
                                break;
                            case DetectedActivity.RUNNING:
                                activeTime.setType(DynamicValueType.RUN_BINARY.getType());
                                activityType.setLongValue(106L);
                                break;
                            case DetectedActivity.TILTING:
                            case DetectedActivity.ON_FOOT:
                            case DetectedActivity.UNKNOWN:
                            default:
                                activeTime.setType(DynamicValueType.ACTIVE_BINARY.getType());
                                activityType.setLongValue(104L);
                                break;
                        }
                        Log.d(ActivityTracker.TAG, ActivityTracker.decode(null, null, 127, "").intern() + activityType.toString());
                        Log.d(ActivityTracker.TAG, ActivityTracker.decode(null, null, 127, "").intern() + activeTime.toString());
                        dynamicValues.add(activityType);
                        dynamicValues.add(activeTime);
                        calendar.add(Calendar.MINUTE, -1);
                    }
                    // All minutes are written in one storeDynamicValue call after the loop.
                    dbManager.storeDynamicValue(dynamicValues);
                }

                // persist last minute to shared preferences
                tracker.preferences.edit()
                        .putLong(decode(7, 139, "", false, 12).intern(), minuteLimit.getTime())
                        .apply();
            }
        }
    }

    // Decodes an encoded string constant: shifts each character, rotates and optionally reverses.
    private static String decode(int rotation, int delta, String source, boolean reverse, int length) {
        char[] input = source != null ? source.toCharArray() : null;
        char[] output = new char[length];
        // Each output character is input[i] + delta - charOffset. The char casts make the result
        // wrap modulo 65536.
        for (int i = 0; i < length; i++) {
            output[i] = (char) ((char) (input[i] + delta) - charOffset);
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(output, 0, copy, 0, length);
            // Rotates left by rotation positions: for abcde with rotation 2, cde moves to the
            // front and ab to the end, giving cdeab.
            int split = length - rotation;
            System.arraycopy(copy, 0, output, split, rotation);
            System.arraycopy(copy, rotation, output, 0, split);
        }
        // Reversal runs after the rotation, so cdeab becomes baedc.
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = output[length - i - 1];
            }
            output = reversed;
        }
        return new String(output);
    }
}
