/*
 * Holds an access token, a refresh token and an open id, and turns them into JSON text encoded as
 * bytes, with each key produced at run time by decodeText instead of written as a literal. toBytes
 * reads the three fields: it builds a JSONObject, puts each field under its key, and converts the
 * text with the platform default charset. decodeText takes its lookup table, mode flags and
 * subtracted offset from static fields that every call shares.
 */
package com.garlerex.connector;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

final class TokenInfo {

    private String accessToken;
    private String refreshToken;
    private String openId;

    /**
     * Leaves all three fields null; JSONObject.put with a null value removes the key, so toBytes
     * then writes an object without those entries.
     */
    TokenInfo() {
    }

    TokenInfo(String accessToken, String refreshToken, String openId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.openId = openId;
    }

    static byte[] toBytes(TokenInfo tokenInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put(decodeText(null, 127, null, "").intern(), tokenInfo.accessToken);
            json.put(decodeText(null, 127, null, "").intern(), tokenInfo.refreshToken);
            json.put(decodeText(null, 127, null, "").intern(), tokenInfo.openId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getBytes with no argument uses the platform default charset.
        return json.toString().getBytes();
    }

    // String constant decoding
    private static boolean reverseFlag = true;
    private static boolean forwardFlag = true;
    private static int keyOffset = 20;
    private static char[] charTable = {};

    /**
     * Builds a string by walking a source sequence in reverse and mapping each element through
     * charTable, then subtracting keyOffset from the table entry. The flags pick the source: the
     * key string's bytes when forwardFlag is set, else the text's characters when reverseFlag is
     * set, else the int array.
     */
    private static String decodeText(String textInput, int offset, int[] reverseOffsetArray, String keyStringInput) {
        String decodedText;

        byte[] keyByteArray = null;

        // keyByteArray stays null when no key string is given, and only the forward branch reads
        // it.
        if (!(keyStringInput == null)) {
            try {
                keyByteArray = keyStringInput.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        }

        char[] textChar = null;

        if (!(textInput == null)) {
            textChar = textInput.toCharArray();
        }

        char[] decryptionTable = charTable;

        int tableOffset = keyOffset;

        // from the key bytes
        if (forwardFlag) {
            char[] decodedTextChar = new char[keyByteArray.length];
            for (int i = 0; i < decodedTextChar.length; i++) {
                // Output index i reads the byte at the mirrored index length-1-i, so with three
                // bytes position 0 reads byte 2. Here the byte is added to offset before indexing,
                // while the other two branches subtract offset.
                decodedTextChar[i] = (char) (decryptionTable[keyByteArray[keyByteArray.length - 1 - i] + offset] - tableOffset);
            }
            decodedText = new String(decodedTextChar);

            // from the text characters
        } else if (reverseFlag) {
            char[] decodedTextChar = new char[textChar.length];
            for (int i = 0; !(i >= decodedTextChar.length); i++) {
                decodedTextChar[i] = (char) (decryptionTable[textChar[decodedTextChar.length - 1 - i] - offset] - tableOffset);
            }
            decodedText = new String(decodedTextChar);

            // from the int array
        } else {
            char[] decodedTextChar = new char[reverseOffsetArray.length];
            for (int i = 0; i < decodedTextChar.length; i++) {
                decodedTextChar[i] = (char) (decryptionTable[reverseOffsetArray[decodedTextChar.length - 1 - i] - offset] - tableOffset);
            }
            decodedText = new String(decodedTextChar);
        }

        return decodedText;
    }

    // Rethrows a checked exception unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception propagate without being declared. The method
        // never returns normally, and its RuntimeException return type only lets callers write
        // throw rethrow(e).
        throw (T) thrown;
    }
}
