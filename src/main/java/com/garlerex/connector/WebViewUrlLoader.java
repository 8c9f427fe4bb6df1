package com.garlerex.connector;

import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.ref.WeakReference;

final class WebViewUrlLoader extends AsyncTask<Connector, Void, String> {

    private static int flowState = 1;
    private static long xorKey = 2173691293497346589L;
    private static int flowCounter;
    private WeakReference<WebView> webViewRef;

    @Override
    protected final String doInBackground(Connector[] connectors) {
        int next = flowState + 111;
        flowCounter = next % 128;
        String url = fetchUrl(connectors);
        int after = flowState + 13;
        flowCounter = after % 128;
        if (after % 2 == 0) {
            return url;
        }
        throw null;
    }

    @Override
    protected final void onPostExecute(String url) {
        if (url != null && this.webViewRef.get() != null) {
            this.webViewRef.get().setWebViewClient(new WebViewUrlLoader$5(this));
            if (AppPreferences.preferences.getBoolean(decodeText("").intern(), true)) {
                int next = flowCounter + 43;
                flowState = next % 128;
                CookieManager.getInstance().removeAllCookies(null);
            }
            String userAgent = this.webViewRef.get().getSettings().getUserAgentString()
                    .replace(decodeText("").intern(), decodeText("").intern());
            this.webViewRef.get().getSettings().setUserAgentString(userAgent);
            this.webViewRef.get().getSettings().setDomStorageEnabled(true);
            this.webViewRef.get().getSettings().setJavaScriptEnabled(true);
            this.webViewRef.get().getSettings().setUseWideViewPort(true);
            this.webViewRef.get().getSettings().setLoadWithOverviewMode(true);
            this.webViewRef.get().getSettings().setBuiltInZoomControls(true);
            this.webViewRef.get().getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.webViewRef.get().getSettings().setSupportZoom(true);
            this.webViewRef.get().loadUrl(url);
            int after = flowCounter + 119;
            flowState = after % 128;
        }
    }

    WebViewUrlLoader(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    private static String fetchUrl(Connector... connectors) {
        int next = flowState + 21;
        flowCounter = next % 128;
        try {
            return connectors[0].getDataSourceUrl();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Decodes an obfuscated string constant keyed by its first character.
    private static String decodeText(String name) {
        int next = flowCounter + 15;
        flowState = next % 128;
        char[] cArr = name != null ? name.toCharArray() : null;
        char c = cArr[0];
        char[] cArr2 = new char[cArr.length - 1];
        int i = 1;
        while (i < cArr.length) {
            int step = flowState + 39;
            int counter = step % 128;
            flowCounter = counter;
            if (step % 2 == 0) {
                cArr2[i - 1] = (char) (int) (cArr[i] ^ i * c ^ xorKey);
                i++;
            } else {
                cArr2[i + 0] = (char) (int) ((cArr[i] ^ i + c) + xorKey);
                i += 2;
            }
            counter += 75;
            flowState = counter % 128;
        }
        return new String(cArr2);
    }

}
