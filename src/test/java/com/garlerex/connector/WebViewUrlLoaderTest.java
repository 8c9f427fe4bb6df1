/*
 * Passes when onPostExecute returns without throwing for a loader built with a null WebView.
 */
package com.garlerex.connector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewUrlLoaderTest {
    @Test
    public void aUrlArrivingAfterTheWebViewIsGoneIsDropped() {
        new WebViewUrlLoader(null).onPostExecute("http://127.0.0.1/connect");
    }
}
