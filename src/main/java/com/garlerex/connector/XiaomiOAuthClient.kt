package com.garlerex.connector

import android.content.Context
import android.webkit.WebView

class XiaomiOAuthClient(private val context: Context) {

    // Posts the auth-code URL that the WebView shows to the backend, off the main thread,
    // and hands the URL that the backend answers to onUrl on the WebView's thread.
    fun postXiaomiAutchCodeUrl(webView: WebView, authMode: Boolean, accessToken: String, onUrl: (String) -> Unit) {
        val url = webView.url
        val credentials = Credentials()
        Thread {
            val response = DataUploader(context)
                    .postXiaomiAuthCodeUrl(accessToken, credentials.appId, credentials.appSecret, url, authMode)
            val next = response?.body
            if (response != null && response.isSuccessful && next != null) {
                webView.post { onUrl(next) }
            }
        }.start()
    }
}
