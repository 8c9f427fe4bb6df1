/*
 * Prepares HTTP state and request bodies for the platform: a process-wide cookie manager, a cookie
 * that identifies the Android build and app, and the JSON saved for an incoming notification.
 * setPlatformInfoCookie takes the manager that setupCookieManager returns, so setup comes first.
 * Because that manager becomes the JVM default CookieHandler, HttpURLConnection requests send its
 * cookies. buildBaseRequestJSONForSavingIncomingMessage and addUserInfoIfAvailable are applied in
 * turn to one object to form a single request body.
 */
package com.quavafen;

import android.content.Context;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {

    /**
     * Installs a cookie manager for the platform requests that RequestHelper sends.
     */
    public static CookieManager setupCookieManager(Context context) {
        // With a null store, CookieManager uses its in-memory default store, and ACCEPT_ALL keeps
        // cookies from any host.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        return cookieManager;
    }

    public static void setPlatformInfoCookie(Context context, CookieManager cookieManager) {
        // For SDK 30 and package name a.b, the value reads android-30-a.b.
        HttpCookie cookie = new HttpCookie("platformInfo", "android-" + Build.VERSION.SDK_INT + "-" + context.getPackageName());
        cookie.setPath("/");
        cookie.setVersion(0);
        // The cookie is stored against the platform root with path /, so it goes with every
        // request to that host.
        cookieManager.getCookieStore().add(URI.create(RequestHelper.getAbsoluteUrlString("/")), cookie);
    }

    public static JSONObject buildBaseRequestJSONForSavingIncomingMessage(Context context, String content, String status, Date date) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("content", content);
        json.put("status", status);
        // The date is sent as epoch milliseconds.
        json.put("date", date.getTime());
        json.put("firebaseToken", PersistentDataStore.getFirebaseToken(context));
        return json;
    }

    public static void addUserInfoIfAvailable(UserCredentials userCredentials, JSONObject json) throws JSONException {
        // The code adds both fields or neither, so a user whose password was reset sends no
        // credentials at all.
        if (userCredentials.getUsername() != null && userCredentials.getPassword() != null) {
            json.put("username", userCredentials.getUsername());
            json.put("password", userCredentials.getPassword());
        }
    }
}
