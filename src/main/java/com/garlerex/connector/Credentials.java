/*
 * Saves and reads the access token, app id and app secret under fixed keys in state store 1.
 * Saving writes all three in one Editor with a single apply. The getters read the AppPreferences
 * map, so they return null until loadState or save has filled it.
 */
package com.garlerex.connector;

/**
 * The access token and app credentials, kept in the state store of AppPreferences.
 */
final class Credentials {

    private static final String ACCESS_TOKEN = "accessToken";
    private static final String APP_ID = "appId";
    private static final String APP_SECRET = "appSecret";

    void save(String accessToken, String appId, String appSecret) {
        AppPreferences.preferences.new Editor((byte) 1)
                .putString(ACCESS_TOKEN, accessToken)
                .putString(APP_ID, appId)
                .putString(APP_SECRET, appSecret)
                .apply();
    }

    String getAccessToken() {
        return AppPreferences.preferences.getString(ACCESS_TOKEN);
    }

    String getAppId() {
        return AppPreferences.preferences.getString(APP_ID);
    }

    String getAppSecret() {
        return AppPreferences.preferences.getString(APP_SECRET);
    }
}
