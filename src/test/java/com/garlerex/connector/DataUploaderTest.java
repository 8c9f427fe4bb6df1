package com.garlerex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest {
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataUploader uploader = new DataUploader(app);

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        AppPreferences.init(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tokenThenUploadsThatTheBackendHolds() throws Exception {
        String token = uploader.requestAccessToken("partner-1", "de", "app", "secret").getBody();

        assertTrue(uploader.requestDataSourceUrl(token, "app", "secret").getBody().contains(token));
        GarlerexDynamicValue steps = new GarlerexDynamicValue(token, new Date(60000), 1, DynamicValueType.STEPS.getType(), 0, 12.0, null, null, null, null);
        SyncResponse response = uploader.uploadDynamicValues(token, "app", "secret", Arrays.asList(steps, steps), DataSourceType.GARLEREX_CONNECTOR);
        assertEquals("2", response.getBody());
        JSONObject sent = new JSONObject(server.received("/values/dynamic").get(0));
        assertEquals(12.0, sent.getJSONArray("values").getJSONObject(0).getDouble("doubleValue"), 0);
        assertEquals("3", uploader.uploadDailyDynamicValue(token, "app", "secret", new Date(), 5, true).getBody());
        assertEquals("4", uploader.uploadConstantValue(token, "app", "secret", 5, new Date(7)).getBody());
        JSONObject constant = new JSONObject(server.received("/values/constant").get(0)).getJSONObject("value");
        assertEquals(3, constant.getInt("valueType"));
        assertEquals(7, constant.getLong("value"));

        assertNull(new DataSourceSupportOperation(new WeakReference<>(app), false).doInBackground(token, "app", "secret", "1"));
        assertTrue(AppPreferences.preferences.getBoolean(DataSourceSupportOperation.SUPPORTED_PREFIX + "1", false));
    }

    @Test
    public void wrongCredentialsAndNoBackendAreNotSuccessful() {
        String token = uploader.requestAccessToken(null, null, "app", "secret").getBody();

        SyncResponse wrongSecret = uploader.requestAccessToken(null, null, "app", "other");
        assertFalse(wrongSecret.isSuccessful());
        assertEquals("invalid app credentials", wrongSecret.getErrorMessage());
        assertFalse(uploader.uploadConstantValue("unknown-token", "app", "secret", 5, 1L).isSuccessful());
        assertFalse(uploader.requestDataSourceUrl(token, "app", "other").isSuccessful());

        server.stop();
        assertNull(uploader.requestDataSourceUrl(token, "app", "secret"));
    }
}
