/*
 * Sends POST or DELETE requests to the platform server and parses each reply as a JSON object. The
 * public entry points choose a content type, either a JSON body from an object's toString or a
 * form-encoded string, and whether the reply's "success" flag must be true. All of them pass
 * through request, which resolves relative paths against a base URL, sets headers, writes the
 * body, reads the whole response and disconnects. A reply that cannot be parsed, or that fails a
 * required success check, is reported as IOException.
 */
package com.quavafen;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {

    public static JSONObject postJSONRequireSuccess(String sessionId, String url, Object jsonObject) throws IOException {
        // A null object sends no body at all; anything else is sent as its toString text, which
        // for an org.json object is its serialized JSON.
        return post(sessionId, url, RequestContentType.JSON, jsonObject != null ? jsonObject.toString() : null, true);
    }

    public static JSONObject postJSON(String sessionId, String url, Object jsonObject) throws IOException {
        return post(sessionId, url, RequestContentType.JSON, jsonObject != null ? jsonObject.toString() : null, false);
    }

    public static JSONObject deleteJSON(String sessionId, String url, Object jsonObject) throws IOException {
        return delete(sessionId, url, RequestContentType.JSON, jsonObject != null ? jsonObject.toString() : null, false);
    }

    public static JSONObject postRequireSuccess(String sessionId, String url, String requestContent) throws IOException {
        return post(sessionId, url, RequestContentType.FORM_URL_ENCODED, requestContent, true);
    }

    public static JSONObject post(String sessionId, String url, String requestContent) throws IOException {
        return post(sessionId, url, RequestContentType.FORM_URL_ENCODED, requestContent, false);
    }

    private static JSONObject post(String sessionId, String url, RequestContentType requestContentType, String requestContent, boolean requireSuccess) throws IOException {
        return request("POST", sessionId, url, requestContentType, requestContent, requireSuccess);
    }

    private static JSONObject delete(String sessionId, String url, RequestContentType requestContentType, String requestContent, boolean requireSuccess) throws IOException {
        return request("DELETE", sessionId, url, requestContentType, requestContent, requireSuccess);
    }

    private static JSONObject request(String method, String sessionId, String url, RequestContentType requestContentType, String requestContent, boolean requireSuccess) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            // A relative path such as "/runner/..." gets the base URL put in front of it; a
            // complete valid URL is used unchanged.
            url = getAbsoluteUrlString(url);

            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // A chunk length of 0 asks for the default chunk size, so the body is streamed without
            // a Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", requestContentType.getContentType());
            urlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // The session id is sent verbatim as the Authorization value with no scheme prefix; a
            // null id leaves the header out.
            if (sessionId != null) {
                urlConnection.setRequestProperty("Authorization", sessionId);
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            if (requestContent != null) {
                writeRequestContent(requestContent, urlConnection);
            }

            // read response
            String result = readResponseContent(urlConnection);

            // An empty or non-JSON body makes this constructor throw JSONException, which the
            // catch below rethrows as IOException.
            JSONObject response = new JSONObject(result);

            // getBoolean throws if "success" is missing, so when success is required a reply
            // without the flag also ends as IOException; otherwise the flag is never read.
            if (requireSuccess && !response.getBoolean("success")) {
                throw new IOException();
            }

            return response;
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // Runs whether the request succeeds or throws, so the connection is released on every
            // path.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void writeRequestContent(String requestContent, HttpURLConnection urlConnection) throws IOException {
        BufferedWriter bufferedWriter = null;
        try {
            // write request
            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            urlConnection.getOutputStream(),
                            StandardCharsets.UTF_8));
            bufferedWriter.write(requestContent);
        } finally {
            if (bufferedWriter != null) {
                // Closing the writer flushes its buffer into the connection's output stream, which
                // is what actually hands the body over before the response is read.
                bufferedWriter.close();
            }
        }
    }

    private static String readResponseContent(HttpURLConnection urlConnection) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(
                    urlConnection.getInputStream());
            return convertStreamToString(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    private static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static String getAbsoluteUrlString(String url) {
        // Anything URLUtil does not accept as a full URL is treated as a path and appended to the
        // base from the quavafen.platformUrl system property, or to the built-in default when that
        // property is unset; for example "/event/overview" becomes the base followed by
        // "/event/overview".
        return URLUtil.isValidUrl(url)
                ? url
                : System.getProperty("quavafen.platformUrl", "https://www.fitness-platform.example") + url;
    }
}
