/*
 * Runs DataUploader and related classes against a local HTTP server from StandInServerRule, which
 * records each request body by path. The first test gets an access token and uses it for the data
 * source URL, the dynamic, daily and constant uploads, and the support check. The second test
 * checks that wrong credentials, an unknown token and an unreachable server are not successful.
 * The third test lets a WebView load a callback URL with an auth code and waits for the answer
 * URL. AppPreferences.init runs before each test, so each one starts from freshly initialised
 * preferences.
 */
package com.garlerex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class DataUploaderTest {
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for every test, so each test gets its own uploader.
     */
    private final DataUploader uploader = new DataUploader(app);

    @Before
    public void initPreferences() {
        AppPreferences.init(app);
    }

    @Test
    public void tokenThenUploadsThatTheBackendHolds() throws Exception {
        String token = uploader.requestAccessToken("partner-1", "de", "app", "secret").getBody();

        assertTrue(uploader.requestDataSourceUrl(token, "app", "secret").getBody().contains(token));
        // This is one value of 12.0 at 60000 ms, sent twice so the upload carries a batch of two.
        GarlerexDynamicValue steps = new GarlerexDynamicValue(token, new Date(60000), 1, DynamicValueType.STEPS.getType(), 0, 12.0, null, null, null, null);
        SyncResponse response = uploader.uploadDynamicValues(token, "app", "secret", Arrays.asList(steps, steps), DataSourceType.GARLEREX_CONNECTOR);
        assertEquals("2", response.getBody());
        // received() lists bodies in arrival order, so index 0 is this first dynamic upload. Its
        // first value must carry 12.0 as doubleValue.
        JSONObject sent = new JSONObject(standIn.server.received("/values/dynamic").get(0));
        assertEquals(12.0, sent.getJSONArray("values").getJSONObject(0).getDouble("doubleValue"), 0);
        assertEquals("3", uploader.uploadDailyDynamicValue(token, "app", "secret", new Date(), 5, true).getBody());
        assertEquals("4", uploader.uploadConstantValue(token, "app", "secret", 5, new Date(7)).getBody());
        // new Date(7) travels as its epoch millis, so the stored value is 7. The type argument 5
        // arrives as valueType 3.
        JSONObject constant = new JSONObject(standIn.server.received("/values/constant").get(0)).getJSONObject("value");
        assertEquals(3, constant.getInt("valueType"));
        assertEquals(7, constant.getLong("value"));

        // doInBackground runs directly on the test thread. It returns null and records data source
        // id 1 as supported under SUPPORTED_PREFIX plus the id.
        assertNull(new DataSourceSupportOperation(new WeakReference<>(app), false).doInBackground(token, "app", "secret", "1"));
        assertTrue(AppPreferences.preferences.getBoolean(DataSourceSupportOperation.SUPPORTED_PREFIX + "1", false));
    }

    @Test
    public void wrongCredentialsAndNoBackendAreNotSuccessful() {
        // The token is requested without a partner id or language, which shows that both may be
        // null.
        String token = uploader.requestAccessToken(null, null, "app", "secret").getBody();

        SyncResponse wrongSecret = uploader.requestAccessToken(null, null, "app", "other");
        // A rejected request still yields a SyncResponse, which carries the server's error text.
        assertFalse(wrongSecret.isSuccessful());
        assertEquals("invalid app credentials", wrongSecret.getErrorMessage());
        assertFalse(uploader.uploadConstantValue("unknown-token", "app", "secret", 5, 1L).isSuccessful());
        assertFalse(uploader.requestDataSourceUrl(token, "app", "other").isSuccessful());

        // Once the server is stopped, the connection fails, and requestDataSourceUrl returns null
        // rather than an unsuccessful response.
        standIn.server.stop();
        assertNull(uploader.requestDataSourceUrl(token, "app", "secret"));
    }

    @Test
    public void xiaomiAuthCodeUrlIsPostedAndTheAnsweredUrlHandedBack() throws Exception {
        String token = uploader.requestAccessToken(null, null, "app", "secret").getBody();
        new Credentials().save(token, "app", "secret");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        // The WebView's current URL carries code=abc, which must reappear in the answer URL.
        webView.loadUrl(standIn.server.url() + "/xiaomi/callback?code=abc");
        AtomicReference<String> loaded = new AtomicReference<>();

        new XiaomiOAuthClient(app).postXiaomiAutchCodeUrl(webView, true, token, url -> {
            loaded.set(url);
            return null;
        });
        // Polls up to 100 times at 50 ms, about 5 seconds in all. Each round idles the main looper
        // so that callbacks posted to the UI thread run.
        for (int i = 0; i < 100 && loaded.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The answer URL keeps the code query parameter from the loaded page.
        assertEquals(standIn.server.url() + "/dataSource/xiaomi/connected?code=abc", loaded.get());
    }
}
