/*
 * Connects to Samsung Health, sets the enabled flag in settings store 0, and on a new thread reads
 * today's step counts and uploads them. Each step count becomes a SAMSUNG STEPS value, with the
 * access token as user id and the count as its double value. disconnect ends the service link and
 * clears the flag.
 */
package com.garlerex.connector;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads today's steps from Samsung Health and uploads them as SAMSUNG values; the enabled flag
 * is kept in AppPreferences.
 */
final class SamsungHealthAssistant {

    private static final String ENABLED = "samsungHealthEnabled";
    private static final String SAMSUNG_HEALTH_PACKAGE = "com.sec.android.app.shealth";

    private final String accessToken;
    private final String appId;
    private final String appSecret;
    private final Activity activity;
    private HealthDataStore store;

    SamsungHealthAssistant(String accessToken, String appId, String appSecret, Activity activity) {
        this.accessToken = accessToken;
        this.appId = appId;
        this.appSecret = appSecret;
        this.activity = activity;
    }

    void connect(final Context context) {
        store = new HealthDataStore(activity);
        store.connectService();
        AppPreferences.preferences.new Editor((byte) 0).putBoolean(ENABLED, true).apply();
        new Thread(() -> uploadTodaysSteps(context)).start();
    }

    void disconnect() {
        // store is null if connect never ran; the flag is cleared either way.
        if (store != null) {
            store.disconnectService();
        }
        AppPreferences.preferences.new Editor((byte) 0).putBoolean(ENABLED, false).apply();
    }

    boolean isSamsungHealthInstalled(Context context) {
        try {
            // The lookup throws NameNotFoundException when the package is absent, which counts as
            // not installed.
            context.getPackageManager().getPackageInfo(SAMSUNG_HEALTH_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void uploadTodaysSteps(Context context) {
        List<GarlerexDynamicValue> values = new ArrayList<>();
        // Reads from local midnight up to the current time.
        for (HealthDataStore.StepCount stepCount : store.readStepCounts(DateUtils.Companion.getStartOfDayTimestamp(), System.currentTimeMillis())) {
            SamsungHealthDataValue value = new SamsungHealthDataValue(stepCount.getCount(), "steps", "count", new Date(stepCount.getTime()));
            // valueType 0 puts the count in the double field, matching the codes in DynamicValue.
            values.add(new GarlerexDynamicValue(accessToken, value.getDate(), DataSourceType.SAMSUNG.getRawValue(),
                    DynamicValueType.STEPS.getType(), 0, value.getCount(), null, null, null, null));
        }
        // A day with no step counts sends no request, and the upload's answer is not checked.
        if (!values.isEmpty()) {
            new DataUploader(context).uploadDynamicValues(accessToken, appId, appSecret, values, DataSourceType.SAMSUNG);
        }
    }
}
