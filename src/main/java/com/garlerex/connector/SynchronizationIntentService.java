/*
 * Runs one background sync pass for each intent the service receives. It reads stored credentials
 * and sends a broadcast. Depending on preference flags, it may start a data-source-support task
 * for one or two source types. It then uploads the dynamic values recorded since the last upload
 * timestamp and stores a new timestamp on success. After that it triggers the steps-evaluation
 * upload. Every path that passes the broadcast calls completeWakefulIntent, so the wake lock held
 * by the receiver is released.
 */
package com.garlerex.connector;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.SyncFailedException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class SynchronizationIntentService extends IntentService {

    private static final String LOG_TAG = "SynchronizationIntentService";

    private static final long DECODE_KEY = -5654900360320056096L;
    private static final char[] ENCODED_CHARS = {};

    /**
     * Must be set before onHandleIntent runs, because it is used without a null check for the
     * broadcast and the database manager.
     */
    public static Context context;

    /**
     * Returns true or throws. An empty list only logs a warning and still counts as success, so
     * the caller advances the timestamp anyway.
     */
    private boolean syncDynamicValues(String accessToken, String appId, String appSecret, List<GarlerexDynamicValue> dynamicValues)
            throws SyncFailedException {

        if (dynamicValues.size() > 0) {
            SyncResponse syncResponse = new DataUploader(getApplicationContext()).uploadDynamicValues(accessToken, appId, appSecret, dynamicValues, DataSourceType.GARLEREX_CONNECTOR);
            if (syncResponse == null || !syncResponse.isSuccessful()) {
                // A null response gets a fixed message. An unsuccessful response passes its own
                // error message on.
                throw new SyncFailedException(syncResponse == null ? decode('\0', 20, 269).intern() : syncResponse.getErrorMessage());
            }
        } else {
            Log.w(LOG_TAG, decode('\u3adc', 61, 289).intern());
        }
        return true;
    }

    public SynchronizationIntentService() {
        super("SynchronizationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, decode('\0', 15, 0).intern());

        Credentials credentials = new Credentials();
        String accessToken = credentials.getAccessToken();
        String appId = credentials.getAppId();
        String appSecret = credentials.getAppSecret();
        Intent appReleaseVersionCheck = new Intent(decode('\uaf41', 16, 15).intern());
        context.sendBroadcast(appReleaseVersionCheck);
        GarlerexDBManager garlerexDBManager = new GarlerexDBManager(context);

        // Created up front so the second block can reuse it if the first block never executed it.
        // The weak reference keeps the task from holding the service alive.
        AsyncTask<String, Void, String> dataSourceSupportTask = new DataSourceSupportOperation(new WeakReference<>(this), false);

        if (AppPreferences.preferences.getBoolean(decode('\0', 16, 31).intern(), false) ||
                AppPreferences.preferences.getBoolean(decode('\0', 25, 47).intern(), false) ||
                AppPreferences.preferences.getBoolean(decode('\0', 27, 72).intern(), false) ||
                AppPreferences.preferences.getBoolean(decode('\0', 31, 99).intern(), false)) {
            // The key is a fixed prefix plus the source type's raw value, so each source type has
            // its own "already handled" flag. When that flag is true, the task is skipped.
            if (!AppPreferences.preferences.getBoolean(decode('\ucf27', 20, 130).intern() + DataSourceType.GARLEREX_CONNECTOR.getRawValue(), false)) {
                dataSourceSupportTask.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));
            }
        }

        if (AppPreferences.preferences.getBoolean(decode('\u1dcb', 29, 150).intern(), false)
                && !AppPreferences.preferences.getBoolean(decode('\ucf27', 20, 130).intern() + DataSourceType.SAMSUNG.getRawValue(), false)) {
            // an AsyncTask can only be executed once
            if (dataSourceSupportTask.getStatus() != AsyncTask.Status.PENDING) {
                // Reached when the first block already executed the task.
                dataSourceSupportTask = new DataSourceSupportOperation(new WeakReference<>(this), false);
            }
            dataSourceSupportTask.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.SAMSUNG.getRawValue()));
        }
        // Missing credentials end the pass here, but any support task started above still runs.
        if (accessToken == null || appId == null) {
            Log.w(LOG_TAG, decode('\u4ec0', 30, 239).intern());
            SynchronizationAlarmReceiver.completeWakefulIntent(intent);
            return;
        } else if (appSecret == null) {
            Log.w(LOG_TAG, decode('\u4ec0', 30, 239).intern());
            SynchronizationAlarmReceiver.completeWakefulIntent(intent);
            return;
        }
        Date lastUploadDate = DateUtils.Companion.getLastUploadTimestamp(accessToken, "GarlerexDynamicValue");

        // Selects values between the last upload time and now.
        List<GarlerexDynamicValue> toDynamicValueSync = garlerexDBManager.getDynamicValues(lastUploadDate.getTime(), new Date().getTime());
        try {
            syncDynamicValues(accessToken, appId, appSecret, toDynamicValueSync);
            // Runs only when the sync did not throw. The key combines the token, a fixed middle
            // part and the type name, so each account keeps its own timestamp.
            AppPreferences.preferences.new Editor((byte) 0).putLong(
                    accessToken + decode('\u1495', 17, 179).intern() + "GarlerexDynamicValue",
                    DateUtils.Companion.getLastLocalTimestamp(toDynamicValueSync, lastUploadDate).getTime()
            ).apply();

            new StepsDailyEvaluationHandler(context, accessToken, appId, appSecret).upload();
        } catch (SyncFailedException e) {
            // The timestamp is not advanced on failure, so the next pass retries the same time
            // window.
            Log.e(LOG_TAG, decode('\u802c', 28, 211).intern(), e);
        } finally {
            Log.d(LOG_TAG, decode('\0', 15, 196).intern());
            // Placed in finally so the wake lock is released even when an unchecked exception
            // escapes the try.
            SynchronizationAlarmReceiver.completeWakefulIntent(intent);
        }

    }

    // Decodes an obfuscated string from the character table.
    private static String decode(char key, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is the table entry at offset+i, XORed with the low 16 bits of i*DECODE_KEY
            // and with key. For i=0 the product is zero, so the first char is just entry^key.
            chars[i] = (char) (int) (ENCODED_CHARS[offset + i] ^ i * DECODE_KEY ^ key);
        }
        return new String(chars);
    }
}
