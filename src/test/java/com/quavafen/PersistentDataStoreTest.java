/*
 * Exercises PersistentDataStore on a fresh Robolectric application, whose storage starts empty. It
 * reads the defaults first, then runs a round of setters and getters, then calls
 * resetCurrentPassword and reset. Step activities round-trip as Gson JSON, and the sensor log
 * appends under its key. reset puts the user fields, activity import, the last menu item and the
 * step activities back to their defaults.
 */
package com.quavafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavafen.appConfig.MenuItem;
import com.quavafen.appConfig.MenuItemType;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentDataStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesStateAndResetClearsUserData() {
        // Empty storage counts as a first run and has no date for a saved day step count.
        assertTrue(PersistentDataStore.getIsFirstRun(app));
        assertNull(PersistentDataStore.getSavedDayStepCountDate(app));
        PersistentDataStore.setIsFirstRun(false, app);
        PersistentDataStore.setUserCredentials(new UserCredentials("runner", "secret"), app);
        PersistentDataStore.setIsActivityImportEnabled(true, app);
        PersistentDataStore.setLastMenuItem(new MenuItem(MenuItemType.EVENTS, "/event/7"), app);
        Date start = new Date(1000);
        PersistentDataStore.setStepActivities(Arrays.asList(
                new MoveEffectActivity("stepCounter1000_2000", start, new Date(2000), "walking", null, null, null, 42, null, true)), app);
        // A second write to the same key appends, so a; then b; reads back as a;b;.
        PersistentDataStore.setSensorLog("2026-12-17", "a;", app);
        PersistentDataStore.setSensorLog("2026-12-17", "b;", app);

        assertFalse(PersistentDataStore.getIsFirstRun(app));
        assertEquals("/event/7", PersistentDataStore.getLastMenuItem(app).getUrl());
        assertEquals(1, PersistentDataStore.getStepActivities(app).size());
        // This check depends on MoveEffectActivity's field being named id, because Gson uses field
        // names as keys.
        assertTrue(PersistentDataStore.getStepActivitiesString(app).contains("\"id\":\"stepCounter1000_2000\""));
        assertEquals("a;b;", PersistentDataStore.getSensorLog("2026-12-17", app));
        PersistentDataStore.resetCurrentPassword(app);
        assertNull(PersistentDataStore.getUserCredentials(app).getPassword());

        PersistentDataStore.reset(app);
        assertNull(PersistentDataStore.getUserCredentials(app).getUsername());
        assertFalse(PersistentDataStore.getIsActivityImportEnabled(app));
        // After reset, the last menu item falls back to DEFAULT_LAST_MENU_ITEM_URL with type
        // EVENTS, the page MainActivity opens by default.
        assertEquals(PersistentDataStore.DEFAULT_LAST_MENU_ITEM_URL, PersistentDataStore.getLastMenuItemUrl(app));
        assertEquals(MenuItemType.EVENTS, PersistentDataStore.getLastMenuItemType(app));
        assertTrue(PersistentDataStore.getStepActivities(app).isEmpty());
    }
}
