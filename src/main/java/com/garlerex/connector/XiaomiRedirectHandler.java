/*
 * Handles URLs seen during a redirect-style authorization. A URL that starts with a decoded prefix
 * is parsed, and one query value sets the success flag sent to the callback; here containing the
 * marker gives true, the opposite of XiaomiAuthUrlHandler. Any other URL for data source 13 starts
 * an auth-code request with the handler's own token and loads the returned URL. The constructor
 * passes false as the auth mode to the superclass, and every compared string comes from
 * decodeString and the static tables.
 */
package com.garlerex.connector;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

final class XiaomiRedirectHandler extends WebAuthHandler {

    XiaomiRedirectHandler(Context context, String token, int dataSource, WebView webView, ConnectorCallback callback) {
        super(token, dataSource, false, webView, callback);
        // Sets the field declared below, which handleUrl needs to build XiaomiOAuthClient.
        this.context = context;
    }

    @Override
    final void handleUrl(String url) {
        if (url.startsWith(decodeString((byte) 0, -615897852, -1057459063, (short) 0, -59).intern())) {
            Map<String, String> map = parseQuery(url);
            if (map == null || map.isEmpty()) {
                this.callback.onError(this.authToken, this.dataSource, decodeString((byte) 0, -615897701, -1057459085, (short) 0, -104).intern());
                return;
            }
            String str1 = map.get(decodeString((byte) 0, -615897786, -1057459068, (short) 0, -117).intern());
            if (str1 == null) {
                return;
            }
            if (str1.contains(decodeString((byte) 0, -615897778, -1057459051, (short) 0, -122).intern()))
                this.callback.onResult(this.authToken, this.dataSource, true, decodeString((byte) 0, -615897775, -1057459100, (short) 0, -73).intern());
            else
                this.callback.onResult(this.authToken, this.dataSource, false, decodeString((byte) 0, -615897723, -1057459100, (short) 0, -103).intern());
        } else if (this.dataSource == 13) {
            // Unlike XiaomiAuthUrlHandler, this uses the handler's own authToken and sends the
            // request without checking it for null.
            new XiaomiOAuthClient(this.context).postXiaomiAutchCodeUrl(this.webView, this.authMode, this.authToken,
                    nextUrl -> {
                        XiaomiRedirectHandler.this.webView.loadUrl(nextUrl);
                        return null;
                    });
        }
    }

    private static byte[] byteTable = {};
    private static short[] shortTable;
    private static int charOffset = 1057459167;
    private static int keyBase = 615897852;
    private static int offset = 126;

    private Context context;

    // Decodes an obfuscated string constant
    private static String decodeString(byte keySeed, int keyOffset, int charSeed, short keyShort, int length) {
        StringBuilder sb = new StringBuilder();
        int c0 = length + offset;
        // A count of -1 means the count is stored in the table itself
        boolean fromTable = c0 == -1;
        if (fromTable) {
            if (byteTable == null)
                c0 = (short) (shortTable[keyBase + keyOffset] + offset);
            else
                c0 = (byte) (byteTable[keyBase + keyOffset] + offset);
        }
        // A count of zero or less yields the empty string.
        if (c0 > 0) {
            int z = keyOffset + c0 - 2 + keyBase + (fromTable ? 1 : 0);
            // The char cast keeps only the low 16 bits of the int sum, and the later += also wraps
            // within char range.
            char c = (char) (charSeed + charOffset);
            sb.append(c);
            for (int t = 1; t < c0; t++) {
                short s;
                // byteTable is checked on every step, so a non-null byteTable is always read in
                // preference to shortTable.
                if (byteTable != null)
                    s = (byte) (byteTable[z] + keyShort);
                else
                    s = (short) (shortTable[z] + keyShort);
                z--;
                c += s ^ keySeed;
                sb.append(c);
            }
        }
        String str = sb.toString();

        return str;
    }
}
