package com.garlerex.connector;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewUrlLoader's WebViewClient: the data source pages open inside the WebView.
 */
final class WebViewUrlLoader$5 extends WebViewClient {

    WebViewUrlLoader$5(WebViewUrlLoader loader) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
