/*
 * Builds JSON requests for the connector backend and sends each one as a POST through post, the
 * only method here that does network I/O. Every request starts from credentials, adds its own
 * fields and goes to a path under the backend base URL. The answer's success, body and message
 * fields become a SyncResponse. Network errors, parse errors and empty bodies return null, while a
 * value that org.json refuses, such as a NaN double, throws IllegalArgumentException out of the
 * calling method.
 */
package com.garlerex.connector;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Talks JSON over HTTP to the connector's backend, whose address is the system property
 * garlerex.connector.url. Every call answers a SyncResponse, or null when no answer came.
 */
final class DataUploader {

    private static final String BACKEND_URL = "garlerex.connector.url";

    private final Context context;

    DataUploader(Context context) {
        this.context = context;
    }

    SyncResponse requestAccessToken(String partnerUserId, String language, String appId, String appSecret) {
        // No token exists yet, and org.json drops a key that is put with null, so this request has
        // no accessToken field.
        JSONObject request = credentials(null, appId, appSecret);
        put(request, "partnerUserId", partnerUserId);
        put(request, "language", language);
        return post("/token", request);
    }

    SyncResponse requestDataSourceUrl(String accessToken, String appId, String appSecret) {
        return post("/dataSource/url", credentials(accessToken, appId, appSecret));
    }

    SyncResponse setDataSourceSupport(String accessToken, String appId, String appSecret, int dataSource, boolean supported) {
        JSONObject request = credentials(accessToken, appId, appSecret);
        put(request, "dataSource", dataSource);
        put(request, "supported", supported);
        return post("/dataSource/support", request);
    }

    SyncResponse postXiaomiAuthCodeUrl(String accessToken, String appId, String appSecret, String url, boolean authMode) {
        JSONObject request = credentials(accessToken, appId, appSecret);
        put(request, "url", url);
        put(request, "authMode", authMode);
        return post("/xiaomi/authCode", request);
    }

    SyncResponse uploadDailyDynamicValue(String accessToken, String appId, String appSecret, Date date, int type, Object value) {
        JSONObject request = credentials(accessToken, appId, appSecret);
        put(request, "value", toJson(date, type, value));
        return post("/values/daily", request);
    }

    SyncResponse uploadConstantValue(String accessToken, String appId, String appSecret, int type, Object value) {
        JSONObject request = credentials(accessToken, appId, appSecret);
        put(request, "value", toJson(null, type, value));
        return post("/values/constant", request);
    }

    SyncResponse uploadDynamicValues(String accessToken, String appId, String appSecret, List<? extends DynamicValue> values, DataSourceType dataSourceType) {
        JSONObject request = credentials(accessToken, appId, appSecret);
        JSONArray array = new JSONArray();
        for (DynamicValue value : values) {
            JSONObject json = new JSONObject();
            put(json, "userId", value.getUserId());
            put(json, "timestamp", value.getTimestamp().getTime());
            put(json, "dataSourceType", value.getDataSourceType());
            put(json, "type", value.getType());
            put(json, "valueType", value.getValueType());
            put(json, "doubleValue", value.getDoubleValue());
            put(json, "longValue", value.getLongValue());
            put(json, "booleanValue", value.getBooleanValue());
            // A null date, like the other null fields, leaves its key out of the value's JSON.
            put(json, "dateValue", value.getDateValue() != null ? value.getDateValue().getTime() : null);
            put(json, "stringValue", value.getStringValue());
            array.put(json);
        }
        // The request's dataSource comes from the argument, not from each value's own
        // dataSourceType.
        put(request, "dataSource", dataSourceType.getRawValue());
        put(request, "values", array);
        return post("/values/dynamic", request);
    }

    // one value of a Java type: long, double, boolean, string or date
    private static JSONObject toJson(Date date, int type, Object value) {
        JSONObject json = new JSONObject();
        put(json, "type", type);
        put(json, "date", date != null ? date.getTime() : null);
        // A Date value is sent as epoch milliseconds; any other value is sent as it is.
        put(json, "value", value instanceof Date ? ((Date) value).getTime() : value);
        // valueType follows the codes in DynamicValue: Double 0, Long 1, Boolean 2, Date 3, and
        // any other type 4. For example, a Long 5000 with a null date gives
        // {"type":t,"value":5000,"valueType":1} with no date key.
        put(json, "valueType", value instanceof Double ? 0 : value instanceof Long ? 1
                : value instanceof Boolean ? 2 : value instanceof Date ? 3 : 4);
        return json;
    }

    private static JSONObject credentials(String accessToken, String appId, String appSecret) {
        JSONObject json = new JSONObject();
        put(json, "accessToken", accessToken);
        put(json, "appId", appId);
        put(json, "appSecret", appSecret);
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Turns org.json's checked exception into an unchecked one, so callers need no catch
            // and the error escapes the request methods.
            throw new IllegalArgumentException(e);
        }
    }

    private SyncResponse post(String path, JSONObject request) {
        HttpURLConnection connection = null;
        try {
            // The base URL is the garlerex.connector.url system property, or the built-in default
            // when it is unset, with the path appended.
            connection = (HttpURLConnection) new URL(System.getProperty(BACKEND_URL, "https://connector.garlerex.example") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends the app's package name with every request.
            connection.setRequestProperty("X-Package", context.getPackageName());
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Status codes of 400 and above are read from the error stream, so a failing call
            // still yields its JSON message.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter makes next() read the whole stream at once; an empty body throws
            // NoSuchElementException, which is caught below and returns null.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            JSONObject response = new JSONObject(answer);
            // A missing success field reads as false, and a missing body or message as null.
            return new SyncResponse(response.optBoolean("success"), response.optString("body", null),
                    response.optString("message", null));
        } catch (IOException | JSONException | java.util.NoSuchElementException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
