/*
 * Handles messages from paired wearable nodes. It reads the stored credentials and ignores every
 * message when no access token exists. For one path, it serializes the token, app id and secret
 * and sends them back to the requesting node. A second path is matched and deliberately does
 * nothing.
 */
package com.garlerex.connector;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class UserSynchronizationService extends WearableListenerService {

    private static final long DECODE_KEY = -5659376171350102959L;
    private static final char[] ENCODED_CHARS = {};

    static Context context;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("UserSynchronizationService", decode('\0', 19, 0).intern() + messageEvent.getPath());
        Credentials credentials = new Credentials();
        String accessToken = credentials.getAccessToken();
        String appId = credentials.getAppId();
        String appSecret = credentials.getAppSecret();

        // Only the token is required, so a null app id or secret is still packed into the reply.
        if (accessToken == null) {
            Log.w("UserSynchronizationService", decode('\0', 18, 79).intern());
            return;
        }
        // send access token
        if (messageEvent.getPath().equals(decode('\ucda8', 21, 19).intern())) {
            TokenInfo tokenInfo = new TokenInfo(accessToken, appId, appSecret);
            byte[] data = TokenInfo.toBytes(tokenInfo);
            GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
            // Blocks the calling thread until connected; listener callbacks of this service run
            // off the main thread.
            client.blockingConnect();
            // Replies only to the node that asked.
            Wearable.MessageApi.sendMessage(client, messageEvent.getSourceNodeId(), decode('\0', 23, 40).intern(), data);
            client.disconnect();
            return;
        }
        if (messageEvent.getPath().equals(decode('\uc064', 16, 63).intern())) {
            return;
        }
    }

    // Decodes an obfuscated string from the character table.
    private static String decode(char key, int length, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Uses the same per-character XOR scheme as the sync service, but with this class's
            // own key and table.
            chars[i] = (char) (int) (ENCODED_CHARS[offset + i] ^ i * DECODE_KEY ^ key);
        }
        return new String(chars);
    }
}
