/*
 * Checks for fine-location permission, asking the system for it when it is missing, and fetches a
 * partner id from the server as a form POST with an empty body through RequestHelper, turning a
 * reply with no "message" string into an IOException.
 */
package com.quavafen;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GarlerexHelper {

    public static boolean requestLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    8);

            // False means only that the request was started; the user's answer arrives later
            // through the activity's permission-result callback, tagged with the request code
            // passed above.
            return false;
        }
        return true;
    }

    public static String getGarlerexPartnerId() throws IOException {
        JSONObject response = RequestHelper.post(null, "/runner/restGetGarlerexPartnerId", "");

        try {
            return response.getString("message");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
