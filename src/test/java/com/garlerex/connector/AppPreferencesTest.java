/*
 * Checks that values written through AppPreferences survive a reset by init and come back only
 * after the matching load call. init drops what is held in memory. loadState brings back the
 * Credentials, and loadSettings brings back the preference values. The stepDetectionEnabled flag
 * that StepDetector writes also returns through loadSettings.
 */
package com.garlerex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedValuesAreReadBackAfterAFreshInitAndLoad() {
        AppPreferences.init(app);
        new Credentials().save("token", "app", "secret");
        AppPreferences.preferences.new Editor((byte) 0).putBoolean("flag", true).putLong("time", 42L).apply();
        StepDetector.enableDetection();

        // Running init again drops the in-memory values, so the token reads null until loadState.
        AppPreferences.init(app);
        assertNull(new Credentials().getAccessToken());
        AppPreferences.loadState();
        assertEquals("token", new Credentials().getAccessToken());
        assertEquals("app", new Credentials().getAppId());
        assertEquals("secret", new Credentials().getAppSecret());
        // Settings load separately from state, so loadState alone leaves the flag at its default.
        assertFalse(AppPreferences.preferences.getBoolean("flag", false));
        AppPreferences.loadSettings();
        assertTrue(AppPreferences.preferences.getBoolean("flag", false));
        assertEquals(42L, AppPreferences.preferences.getLong("time", 0L));

        // The disabled flag is checked only after a fresh init and loadSettings, so it has to be
        // persisted, not just held.
        StepDetector.disableDetection();
        AppPreferences.init(app);
        AppPreferences.loadSettings();
        assertFalse(AppPreferences.preferences.getBoolean("stepDetectionEnabled", true));
    }
}
