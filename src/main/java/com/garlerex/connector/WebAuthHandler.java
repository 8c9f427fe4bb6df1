/*
 * Base for handlers that react to the URLs a connection page opens; it holds the token, data
 * source, auth mode, WebView and callback they use to report.
 */
package com.garlerex.connector;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the URLs that a data source's connection page loads.
 */
abstract class WebAuthHandler {
    String authToken;
    int dataSource;
    boolean authMode;
    WebView webView;
    ConnectorCallback callback;

    WebAuthHandler(String authToken, int dataSource, boolean authMode, WebView webView, ConnectorCallback callback) {
        this.authToken = authToken;
        this.dataSource = dataSource;
        this.authMode = authMode;
        this.webView = webView;
        this.callback = callback;
    }

    abstract void handleUrl(String url);

    // the URL's query parameters, each by its first value
    Map<String, String> parseQuery(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> parameters = new HashMap<>();
        // getQueryParameter gives each name's first value, decoded, so the query a=1&a=2&b=3
        // yields a=1 and b=3.
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
        return parameters;
    }
}
