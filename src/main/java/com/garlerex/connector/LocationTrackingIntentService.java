package com.garlerex.connector;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.strings.cipher.CharCipher;

public class LocationTrackingIntentService extends IntentService {

    private static int flowState = 1;
    private static int flowCounter;
    private static long xorKey = 6217555080228965755L;

    public LocationTrackingIntentService() {
        super("");
    }

    @Override
    public void onCreate() {
        int next = flowState + 47;
        flowCounter = next % 128;
        super.onCreate();
        int after = flowCounter + 87;
        flowState = after % 128;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int next = flowState + 37;
        flowCounter = next % 128;
        if (next % 2 == 0) {
            if (LocationResult.hasResult(intent)) {
                Location lastLocation = LocationResult.extractResult(intent).getLastLocation();
                Intent broadcast = new Intent(decodeText("").intern());
                broadcast.putExtra(decodeText("").intern(), lastLocation);
                getApplicationContext().sendBroadcast(broadcast);
                int after = flowState + 113;
                flowCounter = after % 128;
            }
            return;
        }
        LocationResult.hasResult(intent);
        throw null;
    }

    // Decodes an obfuscated string constant; the first four characters are key material.
    private static String decodeText(String str) {
        char[] charArray = null;
        int next = flowCounter + 45;
        flowState = next % 128;
        if (next % 2 == 0) {
            int fault = 93 / 0;
            if (str != null) {
                charArray = str.toCharArray();
            }
        } else if (str != null) {
            charArray = str.toCharArray();
        }
        char[] decoded = CharCipher.decode(xorKey, charArray);
        int after = flowCounter + 57;
        flowState = after % 128;
        int i2 = 4;
        while (i2 < decoded.length) {
            int step = flowState + 35;
            flowCounter = step % 128;
            if (step % 2 != 0) {
                decoded[i2] = (char) (int) (decoded[i2] & decoded[i2 >>> 3] & (i2 >>> 2) - xorKey);
                i2 += 123;
                continue;
            }
            decoded[i2] = (char) (int) (decoded[i2] ^ decoded[i2 % 4] ^ (i2 - 4) * xorKey);
            i2++;
        }
        return new String(decoded, 4, decoded.length - 4);
    }

}
