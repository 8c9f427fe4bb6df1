/*
 * Hands a new Firebase messaging token to PersistentDataStore for storage.
 */
package com.quavafen;

import android.content.Context;

public class FirebaseHelper {

    public static void setCurrentToken(String token, Context context) {
        PersistentDataStore.setFirebaseToken(token, context);
    }
}
