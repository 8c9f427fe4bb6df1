package com.garlerex.connector;

import android.content.Context;
import android.webkit.WebView;

/**
 * Connects a data source directly; its URLs go to the auth-URL handler, autoRetry as its auth mode.
 */
final class DirectConnectionTask extends DataSourceConnectionTask {

    private final boolean autoRetry;

    DirectConnectionTask(Context context, int dataSource, boolean autoRetry, WebView webView, ConnectorCallback callback) {
        super(context, dataSource, webView, callback);
        this.autoRetry = autoRetry;
    }

    @Override
    WebAuthHandler createHandler(String accessToken) {
        return new XiaomiAuthUrlHandler(context, accessToken, autoRetry, dataSource, webView, callback);
    }
}
