package com.garlerex.connector;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Tells the backend that a data source is supported, or with remove set, no longer supported.
 * Parameters: access token, app id, app secret, the data source's raw value. Result: the
 * backend's error message, null on success.
 */
final class DataSourceSupportOperation extends AsyncTask<String, Void, String> {

    static final String SUPPORTED_PREFIX = "dataSourceSupported_";

    private final WeakReference<Context> contextRef;
    private final boolean remove;

    DataSourceSupportOperation(WeakReference<Context> contextRef, boolean remove) {
        this.contextRef = contextRef;
        this.remove = remove;
    }

    @Override
    protected String doInBackground(String... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        SyncResponse response = new DataUploader(context).setDataSourceSupport(params[0], params[1], params[2],
                Integer.parseInt(params[3]), !remove);
        if (response == null || !response.isSuccessful()) {
            return response == null ? "no answer" : response.getErrorMessage();
        }
        AppPreferences.preferences.new Editor((byte) 1).putBoolean(SUPPORTED_PREFIX + params[3], !remove).apply();
        return null;
    }
}
