/*
 * Fetches a data source's connection URL off the main thread and adds the dataSource query
 * parameter to it. Back on the main thread it either reports the failure to onError or loads the
 * URL in the WebView. Each URL the page then navigates to is passed to the handler from
 * createHandler, which subclasses override, while the WebView still loads that URL itself.
 */
package com.garlerex.connector;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Loads a data source's connection page in the WebView and hands each URL it opens to a
 * Xiaomi URL handler; a failed request goes to the callback's onError.
 */
class DataSourceConnectionTask extends AsyncTask<Connector, Void, String> {

    final Context context;
    final int dataSource;
    final WebView webView;
    final ConnectorCallback callback;
    private String accessToken;
    private String error;

    DataSourceConnectionTask(Context context, int dataSource, WebView webView, ConnectorCallback callback) {
        this.context = context;
        this.dataSource = dataSource;
        this.webView = webView;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Connector... connectors) {
        try {
            String url = connectors[0].getDataSourceUrl();
            accessToken = new Credentials().getAccessToken();
            // A URL ending in ?x=1 with dataSource 2 comes out ending in ?x=1&dataSource=2.
            return Uri.parse(url).buildUpon().appendQueryParameter("dataSource", String.valueOf(dataSource)).build().toString();
        } catch (IOException e) {
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        // A null URL marks the IOException path; only the URL call can throw it, so the token is
        // still null here.
        if (url == null) {
            callback.onError(accessToken, dataSource, error);
            return;
        }
        final WebAuthHandler handler = createHandler(accessToken);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handler.handleUrl(request.getUrl().toString());
                // Returning false lets the WebView load the URL itself, so the handler only
                // observes it.
                return false;
            }
        });
        webView.loadUrl(url);
    }

    WebAuthHandler createHandler(String accessToken) {
        return new XiaomiRedirectHandler(context, accessToken, dataSource, webView, callback);
    }
}
