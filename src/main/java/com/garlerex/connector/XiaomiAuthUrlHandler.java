/*
 * Reacts to each URL the WebView reaches during an authorization flow. A URL that starts with a
 * decoded prefix is parsed as a query, and the value of one parameter sets the boolean passed to
 * onResult: false when the value contains a decoded marker, true otherwise. An empty or unparsable
 * query reports onError instead. Any other URL, when the data source is 13 and Credentials yields
 * an access token, sends an auth-code request through XiaomiOAuthClient, and the URL it returns is
 * loaded into the same WebView.
 */
package com.garlerex.connector;

import android.content.Context;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.Map;

final class XiaomiAuthUrlHandler extends WebAuthHandler {

    /**
     * Kept only to build XiaomiOAuthClient in the fallback branch.
     */
    private Context context;

    XiaomiAuthUrlHandler(Context context, String token, boolean authMode, int dataSource, WebView webView, ConnectorCallback callback) {
        super(token, dataSource, authMode, webView, callback);
        this.context = context;
    }

    @Override
    final void handleUrl(String url) {
        if (url.startsWith(decodeChars(false, "", new int[]{}).intern())) {
            Map<String, String> map = parseQuery(url);
            // A null or empty parameter map ends handling with onError and no result.
            if (map == null || map.isEmpty()) {
                this.callback.onError(this.authToken, this.dataSource, decodeChars(false, "", new int[]{}).intern());
                return;
            }
            String str1 = map.get(decodeChars(true, null, new int[]{}).intern());
            // A missing parameter returns silently, so neither callback fires for this URL.
            if (str1 == null) {
                return;
            }
            if (str1.contains(decodeChars(false, "", new int[]{}).intern()))
                this.callback.onResult(this.authToken, this.dataSource, false, decodeChars(false, "", new int[]{}).intern());
            else
                this.callback.onResult(this.authToken, this.dataSource, true, decodeChars(false, "", new int[]{}).intern());
        } else if (this.dataSource == 13) {
            // Only dataSource 13 reaches this branch; for other sources a URL without the prefix
            // is ignored.
            XiaomiOAuthClient xiaomiOAuthClient = new XiaomiOAuthClient(this.context);
            String accessToken = new Credentials().getAccessToken();
            // Without an access token no request is made and nothing is loaded.
            if (accessToken != null) {
                xiaomiOAuthClient.postXiaomiAutchCodeUrl(this.webView, this.authMode, accessToken,
                        nextUrl -> {
                            // The lambda only loads nextUrl into the handler's WebView, and its
                            // return value is null.
                            XiaomiAuthUrlHandler.this.webView.loadUrl(nextUrl);
                            return null;
                        });
            }
        }
    }

    private static char[] charTable = {};

    // Decodes an obfuscated string constant
    private static String decodeChars(boolean longArray, String strByteArray, int[] intArray) {
        char[] longCharArray;

        byte[] byteArray;
        try {
            if (strByteArray != null)
                byteArray = strByteArray.getBytes("");
            else
                byteArray = null;
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }

        int posStart = intArray[0];
        int length = intArray[1];
        int key = intArray[2];
        int type = intArray[3];

        char[] sourceCharArray = charTable;

        char[] ch = new char[length];
        System.arraycopy(sourceCharArray, posStart, ch, 0, length);

        // Undo the chained shift
        if (!(byteArray == null)) {
            char[] chars = new char[length];
            if (!(length <= 0)) {
                // Each output char is the input char doubled, plus one where the matching byte is
                // 1, minus the previous output char. For example, ch = {3, 5} with bytes {0, 1}
                // gives 3*2-0 = 6, then 5*2+1-6 = 5. byteArray needs at least length entries.
                char pos = '\000';
                int i = 0;
                do {
                    if (byteArray[i] == 1)
                        chars[i] = (char) ((ch[i] << '\001') + '\001' - pos);
                    else
                        chars[i] = (char) ((ch[i] << '\001') - pos);
                    pos = chars[i];
                    if (++i >= length)
                        break;
                } while (true);
            }
            ch = chars;
        }

        // Rotate
        if (type > 0) {
            char[] chars = new char[length];
            System.arraycopy(ch, 0, chars, 0, length);
            // Rotation moves the first type chars to the end: with length 5 and type 2, abcde
            // becomes cdeab.
            System.arraycopy(chars, 0, ch, length - type, type);
            System.arraycopy(chars, type, ch, 0, length - type);
        }

        if (longArray) {
            longCharArray = new char[length];

            for (int i = 0; length > i; ++i) {
                longCharArray[i] = ch[length - i - 1];
            }

            ch = longCharArray;
        }

        // Subtract the key
        if (key > 0) {
            for (int i = 0; i < length; i++) {
                // The compound assignment casts back to char, so a result below zero wraps within
                // the 16-bit range.
                ch[i] -= key;
            }
        }

        return new String(ch);
    }

    // Rethrows a checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns; the return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

}
