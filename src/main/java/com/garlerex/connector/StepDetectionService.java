package com.garlerex.connector;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class StepDetectionService extends Service {

    private static int flowCounter;
    private static int charOffset = 75;
    private static int flowState = 1;
    private static StepDetector stepDetector;

    @Override
    public void onCreate() {
        int next = flowState + 59;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            super.onCreate();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
        } else {
            super.onCreate();
            if (Build.VERSION.SDK_INT < 51) {
                return;
            }
        }
        String channelId = "StepDetectionService" + decodeText(151, "", 8, 11, false).intern();
        String channelName = "StepDetectionService" + decodeText(150, "", 10, 13, true).intern();
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(decodeText(182, "", 9, 12, false).intern());
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(1, new NotificationCompat.Builder(this, channelId).setContentTitle("").setContentText("").build());
            int after = flowCounter + 115;
            flowState = after % 128;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int next = flowCounter + 83;
        flowState = next % 128;
        if (next % 2 != 0) {
            if (stepDetector == null) {
                stepDetector = new StepDetector(getApplicationContext());
                stepDetector.start(getApplicationContext());
                int after = flowState + 41;
                flowCounter = after % 128;
            }
            return START_STICKY;
        }
        throw null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        int state = flowState;
        int first = state + 31;
        flowCounter = first % 128;
        int second = state + 25;
        flowCounter = second % 128;
        if (second % 2 == 0) {
            return null;
        }
        throw null;
    }

    @Override
    public void onDestroy() {
        int next = flowState + 91;
        flowCounter = next % 128;
        if (stepDetector != null) {
            stepDetector.stop(getApplicationContext());
            stepDetector = null;
            int after = flowCounter + 73;
            flowState = after % 128;
        }
        super.onDestroy();
    }

    // Decodes an obfuscated string constant: shifts each char, then optionally rotates and reverses.
    private static String decodeText(int shift, String str, int rotation, int length, boolean reverse) {
        char[] cArr = null;
        if (str != null) {
            int next = flowCounter + 1;
            flowState = next % 128;
            if (next % 2 == 0) {
                cArr = str.toCharArray();
                int fault = 57 / 0;
            } else {
                cArr = str.toCharArray();
            }
        }
        char[] result = new char[length];
        int start = flowState + 73;
        flowCounter = start % 128;
        int index = 0;
        while (index < length) {
            int step = flowCounter + 55;
            flowState = step % 128;
            if (step % 2 == 0) {
                result[index] = (char) ((result[index] = (char) (shift % cArr[index])) - charOffset);
                index += 37;
                continue;
            }
            result[index] = (char) ((result[index] = (char) (cArr[index] + shift)) - charOffset);
            index++;
        }
        if (rotation > 0) {
            int step = flowState + 15;
            flowCounter = step % 128;
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            int split = length - rotation;
            System.arraycopy(copy, 0, result, split, rotation);
            System.arraycopy(copy, rotation, result, 0, split);
        }
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = result[length - i - 1];
            }
            result = reversed;
        }
        String decoded = new String(result);
        int after = flowState + 47;
        flowCounter = after % 128;
        return decoded;
    }

}
