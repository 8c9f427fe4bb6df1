package com.garlerex.connector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages fused location updates and stores received locations as dynamic values.
 */
class LocationManager {
    Context context;
    SharedPreferences preferences;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private BroadcastReceiver receiver;

    LocationManager(final Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(decode(
                22,
                (char) 0, 0
        ).intern(), 0);
        this.locationClient = LocationServices.getFusedLocationProviderClient(
                context.getApplicationContext()
        );
    }

    /**
     * Stores the tracking flag as enabled.
     */
    static void enableTracking() {
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(27, (char) 0, 22).intern(), true)
                .apply();
        int i = sequence + 25;
        counter = i % 128;
    }

    /**
     * Stores the background tracking flag as enabled.
     */
    static void enableBackgroundTracking() {
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(31, '\u7f67', 49).intern(), true)
                .apply();
        int i = sequence + 101;
        counter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (final Throwable th) {
            throw th;
        }
    }

    /**
     * Stores the tracking flag as disabled.
     */
    static void disableTracking() {
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(27, (char) 0, 22).intern(), false)
                .apply();
        int i = sequence + 13;
        counter = i % 128;
    }

    /**
     * Stores the background tracking flag as disabled.
     */
    static void disableBackgroundTracking() {
        AppPreferences.preferences.new Editor((byte) 0)
                .putBoolean(decode(31, '\u7f67', 49).intern(), false)
                .apply();
        int i = counter + 13;
        sequence = i % 128;
        if (i % 2 == 0) {
            return;
        }
        try {
            int i3 = 60 / 0;
        } catch (final Throwable th) {
            throw th;
        }
    }

    /**
     * Restarts location updates with a short update interval.
     */
    final void restartHighFrequencyUpdates() {
        int i = counter + 13;
        sequence = i % 128;
        if (i % 2 == 0) {
            Log.d(
                    TAG,
                    decode(
                            38,
                            (char) 0, 80
                    ).intern()
            );
            stopLocationUpdates();
            buildLocationRequest(
                    10000, 100
            );
        } else {
            Log.d(
                    TAG,
                    decode(
                            119,
                            (char) 0, 68
                    ).intern()
            );
            stopLocationUpdates();
            buildLocationRequest(
                    21433, 38
            );
        }
        startLocationUpdates();
    }

    /**
     * Restarts location updates with a one minute update interval.
     */
    final void restartLowFrequencyUpdates() {
        int i = sequence + 79;
        counter = i % 128;
        if (i % 2 != 1) {
            Log.d(
                    TAG,
                    decode(
                            12,
                            '\uca34', 66
                    ).intern()
            );
            stopLocationUpdates();
            buildLocationRequest(
                    60000, 79
            );
        } else {
            Log.d(
                    TAG,
                    decode(
                            47,
                            '\uca34', 118
                    ).intern()
            );
            stopLocationUpdates();
            buildLocationRequest(
                    60000, 102
            );
        }
        startLocationUpdates();
    }

    /**
     * Unregisters the location receiver and removes all location updates.
     */
    final void stopUpdates() {
        if (receiver != null) {
            int i = sequence + 29;
            counter = i % 128;
            context.unregisterReceiver(receiver);
            this.receiver = null;
        }
        stopLocationUpdates();
        int i4 = counter + 9;
        sequence = i4 % 128;
        if (i4 % 2 == 0) {
            return;
        }
        try {
            throw null;
        } catch (final Throwable th) {
            throw th;
        }
    }

    private void buildLocationRequest(int interval, int priority) {
        int i = counter + 15;
        sequence = i % 128;
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(interval / 2);
        locationRequest.setPriority(priority);
        int i2 = counter + 59;
        sequence = i2 % 128;
        if (i2 % 2 != 0) {
            try {
                throw null;
            } catch (final Throwable th) {
                throw th;
            }
        }
    }

    private void startLocationUpdates() {
        int i = counter + 37;
        sequence = i % 128;
        int i2 = i % 2;
        if (i2 != 0) {
            boolean hasLocationPermission = hasLocationPermission();
            try {
                int i3 = 82 / 0;
            } catch (final Throwable th) {
                throw th;
            }
            if (!hasLocationPermission) {
                return;
            }
        } else {
            if (!hasLocationPermission()) {
                return;
            }
        }
        locationClient.requestLocationUpdates(
                locationRequest, PendingIntent.getService(
                        context, 0, new Intent(
                                context,
                                LocationTrackingIntentService.class
                        ), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                )
        ).addOnSuccessListener(n -> {
                  int i4 = sequence + 119;
                  counter = i4 % 128;
                  Log.d(
                          TAG,
                          decode(
                                  37,
                                  (char) 0, 323
                          ).intern()
                  );
                  if (receiver == null) {
                      receiver = new LocationReceiver(this);
                      context.registerReceiver(
                              receiver,
                              new IntentFilter(
                                      decode(
                                              37,
                                              (char) 0, 360
                                      ).intern()
                              )
                      );
                      int i6 = sequence + 19;
                      counter = i6 % 128;
                  }
              }).addOnFailureListener(e -> {
            int i4 = sequence + 43;
            counter = i4 % 128;
            Log.w(
                    TAG,
                    decode(
                            31,
                            (char) 0, 292
                    ).intern()
            );
            int i6 = counter + 81;
            sequence = i6 % 128;
            if (i6 % 2 != 0) {
                try {
                    int i7 = 70 / 0;
                } catch (final Throwable th) {
                    throw th;
                }
            }
        });
        int i6 = counter + 41;
        sequence = i6 % 128;
    }

    private void stopLocationUpdates() {
        locationClient.removeLocationUpdates(
                PendingIntent.getService(
                        context, 0, new Intent(
                                context,
                                LocationTrackingIntentService.class
                        ), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                )
        ).addOnSuccessListener(a -> {
                  int i = sequence + 55;
                  counter = i % 128;
                  Log.d(
                          TAG,
                          decode(
                                  37,
                                  (char) 0, 255
                          ).intern()
                  );
                  int i3 = sequence + 21;
                  counter = i3 % 128;
                  if (i3 % 2 == 0) {
                      try {
                          int i4 = 20 / 0;
                      } catch (final Throwable th) {
                          throw th;
                      }
                  }
              }).addOnFailureListener(e -> {
            int i = sequence + 97;
            counter = i % 128;
            Log.w(
                    TAG,
                    decode(
                            31,
                            (char) 0, 224
                    ).intern()
            );
            int i4 = sequence + 67;
            counter = i4 % 128;
        });
        int i = sequence + 23;
        counter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        try {
            throw null;
        } catch (final Throwable th) {
            throw th;
        }
    }

    private boolean hasLocationPermission() {
        boolean granted = false;
        if (ActivityCompat.checkSelfPermission(context, decode(39, (char) 0, 185).intern())
                == PackageManager.PERMISSION_GRANTED) {
            int i = sequence + 107;
            int i1 = i % 128;
            counter = i1;
            if (i % 2 != 0) {
                granted = true;
            }
            i1 += 71;
            sequence = i1 % 128;
        }
        return granted;
    }

    static SharedPreferences getPreferences(LocationManager manager) {
        int i = sequence + 3;
        int i1 = counter = i % 128;
        SharedPreferences preferences = manager.preferences;
        int i3 = i1 + 125;
        sequence = i3 % 128;
        if (i3 % 2 == 0) {
            return preferences;
        }
        try {
            int i4 = 82 / 0;
            return preferences;
        } catch (final Throwable th) {
            throw th;
        }
    }

    /**
     * Stores the given coordinates as latitude and longitude dynamic values.
     */
    static void storeLocation(LocationManager manager, Date date, double latitude, double longitude) {
        GarlerexDBManager garlerexDBManager = new GarlerexDBManager(manager.context);
        String accessToken = new Credentials().getAccessToken();
        List<GarlerexDynamicValue> values = new ArrayList<>();
        GarlerexDynamicValue latitudeValue = new GarlerexDynamicValue(accessToken, date,
                DataSourceType.GARLEREX_CONNECTOR.getRawValue(), DynamicValueType.LATITUDE.getType(),
                0, latitude, null, null, null, null);
        GarlerexDynamicValue longitudeValue = new GarlerexDynamicValue(accessToken, date,
                DataSourceType.GARLEREX_CONNECTOR.getRawValue(), DynamicValueType.LONGITUDE.getType(),
                0, longitude, null, null, null, null);
        values.add(latitudeValue);
        values.add(longitudeValue);
        garlerexDBManager.storeDynamicValue(values);
        Log.d(TAG,
                decode(18, (char) 0, 165).intern() + latitudeValue
                + decode(2, (char) 0, 183).intern() + longitudeValue);
        int i = counter + 53;
        sequence = i % 128;
    }

    static final String TAG = "";

    private static char[] table;

    private static long decodeKey;

    static int counter = 1;

    static int sequence;

    /**
     * Decodes an obfuscated string constant from the table.
     */
    static String decode(
            int length,
            char salt,
            int offset
    ) {
        int i = sequence + 105;
        counter = i % 128;
        char c = 0;
        char[] cArr;
        if (i % 2 == 0) {
            cArr = new char[length];
            c = '\u0001';
        } else {
            cArr = new char[length];
        }
        char[] copyOfRange = cArr;
        char c2 = c;
        for (; c2 < length; c2++) {
            int i3 = sequence + 81;
            counter = i3 % 128;
            int i4 = i3 % 2;
            copyOfRange[c2] = (char) (((char) table[c2 + offset] ^ decodeKey * c2) ^ salt);
        }
        return new String(copyOfRange);
    }

    static {
        initDecodeTables();
        int i = counter + 125;
        sequence = i % 128;
    }

    static void initDecodeTables() {
        decodeKey = 1939720115857660773L;
        table = new char[] {  };
    }
}
