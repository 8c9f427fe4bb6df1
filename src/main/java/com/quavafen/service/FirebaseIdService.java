/*
 * Receives each refreshed Firebase messaging token, logs it, and passes it with this service as
 * context to FirebaseHelper.setCurrentToken.
 */
package com.quavafen.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quavafen.FirebaseHelper;

public class FirebaseIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("FirebaseIdService", "refreshed token " + token);
        FirebaseHelper.setCurrentToken(token, this);
    }
}
