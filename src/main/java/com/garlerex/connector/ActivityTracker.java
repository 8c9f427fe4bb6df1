/*
 * Starts and stops activity-recognition updates and owns the state the receiver aggregates into.
 * Starting asks the recognition client for updates delivered to ActivityRecognitionIntentService.
 * Once that succeeds, it registers one ActivityReceiver that shares this object's batch list,
 * preferences and context. Stopping removes the updates with an equal PendingIntent and then
 * unregisters that receiver. Static methods toggle a tracking flag in the app preferences, and
 * most string constants come from decode, whose tables the static initializer sets.
 */
package com.garlerex.connector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

class ActivityTracker {

    /**
     * Branch flags for decode. The byte branch is checked first, so with both flags set by
     * initDecoder the other branches are not reached.
     */
    private static boolean decodeFromChars;
    private static boolean decodeFromBytes;
    private static int charShift;
    private static char[] charTable;

    static final String TAG = "";

    /**
     * ActivityReceiver appends to this list and replaces it after each aggregation, so holders of
     * an old reference see no later batches.
     */
    List<List<DetectedActivity>> activityBatches = new ArrayList<>();
    Context context;
    /**
     * Private store whose saved minute the receiver reads and advances.
     */
    SharedPreferences preferences;
    private ActivityRecognitionClient activityClient;
    /**
     * Non-null only while registered. It guards against registering twice and against
     * unregistering when nothing is registered.
     */
    private BroadcastReceiver updateReceiver;

    static {
        // Runs before any decode call, including those in the static methods, so the tables are
        // ready.
        initDecoder();
    }

    ActivityTracker(Context context) {
        this.context = context;
        // Mode 0 is MODE_PRIVATE.
        preferences = context.getSharedPreferences(
                decode(null, null, 127, "").intern(), 0
        );
        activityClient = new ActivityRecognitionClient(context);
    }

    static void enableTracking() {
        // Stores true under a decoded key through the app-wide preferences' own Editor.
        // disableTracking writes false under a key built the same way.
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(null, null, 127, "").intern(), true)
                .apply();
    }

    static void disableTracking() {
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(null, null, 127, "").intern(), false)
                .apply();
    }

    /**
     * Registers for activity recognition updates using
     * {@link ActivityRecognitionClient#requestActivityUpdates}.
     * Registers success and failure callbacks.
     */
    final void startActivityUpdates() {

        // Requests detections about every 5000 ms. The service intent is wrapped in a
        // PendingIntent with request code 0, which stopActivityUpdates rebuilds identically so
        // removal matches. From Android 12 the intent is made mutable so the detection result can
        // be attached to it.
        Task<Void> task = activityClient.requestActivityUpdates(
                5000L,
                PendingIntent.getService(
                        context, 0,
                        new Intent(context, ActivityRecognitionIntentService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                )
        );

        task.addOnSuccessListener((aVoid) -> {
            Log.d(TAG, decode(null, null, 127, "").intern());
            // The null check keeps repeated successful starts from registering a second receiver.
            if (updateReceiver == null) {
                updateReceiver = new ActivityReceiver(ActivityTracker.this);
                IntentFilter updateFilter = new IntentFilter(decode(null, null, 127, "").intern());
                // From Android 13 the not-exported flag is passed, so only the app itself can
                // deliver this action to the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                            updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    context.registerReceiver(updateReceiver, updateFilter);
                }
            }
        });

        // On failure no receiver is registered and only a warning is logged.
        task.addOnFailureListener((exception) -> {
            Log.w(TAG, decode(null, null, 127, "").intern());
        });
    }

    /**
     * Removes activity recognition updates using
     * {@link ActivityRecognitionClient#removeActivityUpdates} and the same pending intent
     * that was used to request them. Registers success and failure callbacks.
     */
    final void stopActivityUpdates() {

        Task<Void> task = activityClient.removeActivityUpdates(
                PendingIntent.getService(
                        context, 0,
                        new Intent(context, ActivityRecognitionIntentService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                )
        );

        // The receiver is unregistered only after removal succeeds. On failure it stays registered
        // and keeps accepting broadcasts.
        task.addOnSuccessListener((task1) -> {
            if (updateReceiver != null) {
                context.unregisterReceiver(updateReceiver);
                updateReceiver = null;
            }
            Log.d(TAG, decode(null, null, 127, "").intern());
        });
        task.addOnFailureListener((exception) -> {
            Log.w(TAG, decode(null, null, 127, "").intern());
        });
    }

    // Decodes an encoded string constant from the characters of the given source.
    static String decode(int[] codes, String chars, int offset, String bytesSource) {
        try {
            byte[] bytes = bytesSource != null ? bytesSource.getBytes("") : null;
            char[] charInput = chars != null ? chars.toCharArray() : null;
            char[] table = charTable;
            int shift = charShift;
            int index = 0;
            // Each branch reads its input back to front and maps each unit through charTable,
            // using byte + offset or char - offset as the index. It then subtracts charShift, so n
            // input units yield n characters in reverse order.
            if (decodeFromBytes) {
                int length = bytes.length;
                char[] result = new char[length];
                for (; index < length; index++) {
                    result[index] = (char) (table[bytes[length - 1 - index] + offset] - shift);
                }
                return new String(result);
            }
            if (decodeFromChars) {
                int length = charInput.length;
                char[] result = new char[length];
                for (; index < length; index++) {
                    result[index] = (char) (table[charInput[length - 1 - index] - offset] - shift);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (; index < length; index++) {
                result[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
            }
            return new String(result);
        } catch (Throwable thrown) {
            // getBytes with a charset name declares UnsupportedEncodingException. rethrow lets it,
            // and any other throwable, leave unchanged without a throws clause.
            throw rethrow(thrown);
        }
    }

    static void initDecoder() {
        // Sets the fixed shift, the table and both branch flags. The static initializer calls it
        // before first use.
        charShift = 168;
        decodeFromChars = true;
        charTable = new char[]{};
        decodeFromBytes = true;
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
