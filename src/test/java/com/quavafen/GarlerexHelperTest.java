/*
 * Checks GarlerexHelper against the local server. The partner id comes from the platform and
 * repeats across calls. The location permission call reports whether access is already granted and
 * asks for it otherwise.
 */
package com.quavafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class GarlerexHelperTest {
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void partnerIdComesFromThePlatformAndStaysTheSame() throws Exception {
        // Two calls produce two server requests, so the id is not cached; it stays the same
        // because the server returns it.
        String partnerId = GarlerexHelper.getGarlerexPartnerId();

        assertTrue(partnerId.startsWith("partner-"));
        assertEquals(partnerId, GarlerexHelper.getGarlerexPartnerId());
        assertEquals(2, standIn.server.received("/runner/restGetGarlerexPartnerId").size());
    }

    @Test
    public void locationPermissionIsRequestedUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // While the permission is not granted, the call returns false and requests
        // ACCESS_FINE_LOCATION, which Robolectric records.
        assertFalse(GarlerexHelper.requestLocationPermission(activity));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission through the shadow application makes the next call return true
        // without a new request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(GarlerexHelper.requestLocationPermission(activity));
    }
}
