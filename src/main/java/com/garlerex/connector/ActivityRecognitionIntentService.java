package com.garlerex.connector;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class ActivityRecognitionIntentService extends IntentService {

    private static int flowCounter;
    private static int extraOffset = 48;
    private static boolean useCharInput = true;
    private static int flowState = 1;
    private static char[] charTable = {};
    private static boolean useByteInput = true;

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    public void onCreate() {
        int next = flowCounter + 41;
        flowState = next % 128;
        boolean fail = next % 2 == 0;
        super.onCreate();
        if (!fail) {
            return;
        }
        throw null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int next = flowState + 67;
        flowCounter = next % 128;
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            Intent broadcast = new Intent(decodeText(null, 127, null, "").intern());
            ArrayList<DetectedActivity> detectedActivities = (ArrayList<DetectedActivity>) result.getProbableActivities();
            broadcast.putExtra(decodeText(null, 127, null, "").intern(), detectedActivities);
            getApplicationContext().sendBroadcast(broadcast);
        }
        int after = flowState + 47;
        flowCounter = after % 128;
    }

    // Decodes an obfuscated string constant from bytes, chars or codes through the lookup table.
    private static String decodeText(String charSource, int shift, int[] codes, String byteSource) {
        try {
            Object bytesValue = byteSource;
            Object charsValue = charSource;
            if (byteSource != null) {
                int next = flowCounter + 107;
                flowState = next % 128;
                if (next % 2 == 0) {
                    byteSource.getBytes("ISO-8859-1");
                    throw null;
                }
                bytesValue = byteSource.getBytes("ISO-8859-1");
            }
            byte[] bytes = (byte[]) bytesValue;
            if (charSource != null) {
                int next = flowCounter + 111;
                flowState = next % 128;
                if (next % 2 == 0) {
                    charSource.toCharArray();
                    ((ActivityRecognitionIntentService) null).superHashCode();
                    throw null;
                }
                charsValue = charSource.toCharArray();
            }
            char[] chars = (char[]) charsValue;
            char[] table = charTable;
            int offset = extraOffset;
            int index = 0;
            if (useByteInput) {
                int next = flowState + 103;
                flowCounter = next % 128;
                int length = bytes.length;
                char[] result = new char[length];
                for (; index < length; index++) {
                    int step = flowState + 89;
                    flowCounter = step % 128;
                    result[index] = (char) (table[bytes[length - 1 - index] + shift] - offset);
                }
                return new String(result);
            }
            if (useCharInput) {
                int length = chars.length;
                char[] result = new char[length];
                while (index < length) {
                    result[index] = (char) (table[chars[length - 1 - index] - shift] - offset);
                    index++;
                    int step = flowState + 5;
                    flowCounter = step % 128;
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (; index < length; index++) {
                result[index] = (char) (table[codes[length - 1 - index] - shift] - offset);
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
