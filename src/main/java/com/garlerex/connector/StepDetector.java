/*
 * Stores one STEPS value per step detector event, as long as the detection flag in settings store
 * 0 is on and an access token is saved. start and stop register it with the SensorManager.
 * enableDetection and disableDetection only flip the flag, so events that arrive while it is off
 * are dropped.
 */
package com.garlerex.connector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Collections;
import java.util.Date;

/**
 * Listens to the step detector sensor and stores every detected step as a STEPS value.
 */
final class StepDetector implements SensorEventListener {

    private static final String DETECTION_ENABLED = "stepDetectionEnabled";

    private final Context context;

    StepDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    static void enableDetection() {
        AppPreferences.preferences.new Editor((byte) 0).putBoolean(DETECTION_ENABLED, true).apply();
    }

    static void disableDetection() {
        AppPreferences.preferences.new Editor((byte) 0).putBoolean(DETECTION_ENABLED, false).apply();
    }

    void start(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters this listener from every sensor it was registered for.
     */
    void stop(Context context) {
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        String accessToken = new Credentials().getAccessToken();
        if (accessToken != null && AppPreferences.preferences.getBoolean(DETECTION_ENABLED, false)) {
            // Each value gets the current time, not the event's timestamp, and holds
            // event.values[0], which the step detector sensor sets to 1.0 for each step.
            new GarlerexDBManager(context).storeDynamicValue(Collections.singletonList(new GarlerexDynamicValue(accessToken,
                    new Date(), DataSourceType.GARLEREX_CONNECTOR.getRawValue(), DynamicValueType.STEPS.getType(), 0,
                    (double) event.values[0], null, null, null, null)));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
