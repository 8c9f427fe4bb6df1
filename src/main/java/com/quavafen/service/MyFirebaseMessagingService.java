/*
 * Turns each incoming Firebase data message into a system notification and then reports the
 * message to the server as received. It inherits token refresh handling from FirebaseIdService.
 * onMessageReceived hands the message to showNotification. That method builds a MainActivity
 * intent, adding the goTo path and the data as JSON when goTo forms a valid URL. It then derives
 * the notification id from the receive time, posts the notification and finally calls
 * saveIncomingNotification. Title and body come from the "title" and "body" keys of the data map.
 */
package com.quavafen.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavafen.DateHelper;
import com.quavafen.ErrorLogHelper;
import com.quavafen.LoginHelper;
import com.quavafen.MainActivity;
import com.quavafen.PersistentDataStore;
import com.quavafen.R;
import com.quavafen.RequestHelper;
import com.quavafen.UserCredentials;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseIdService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        showNotification(remoteMessage, remoteMessage.getFrom());
    }

    /**
     * Packs day of month, hour, minute and second into an int. For example, the 7th at 14:05:09
     * gives "07140509", which parses to 7140509, and the largest value 31235959 fits in an int.
     * Messages received in the same second get the same id, and notify with an existing id updates
     * that notification.
     */
    public int createId(Date incomingMessageDate) {
        DateFormat simple = new SimpleDateFormat("ddHHmmss", Locale.US);
        String createdId = simple.format(incomingMessageDate);
        return Integer.parseInt(createdId);
    }

    public void showNotification(RemoteMessage remoteMessage, String channelId) {
        Date currentTime = DateHelper.now();

        Intent intent = new Intent(this, MainActivity.class);
        // EXTERNAL URL VALIDATION
        String gotoTarget = "https://www.fitness-app.example" + remoteMessage.getData().get("goTo");
        // The goTo and content extras are attached only when the message has a goTo and the
        // prefixed path forms a valid URL. Otherwise the notification just opens MainActivity.
        if (remoteMessage.getData().get("goTo") != null && URLUtil.isValidUrl(gotoTarget)) {

            Log.d("FIREBASEMESSAGINGSERVICE set goTo", remoteMessage.getData().get("goTo"));

            try {
                // The extra holds the whole data map as JSON indented by two spaces. If the
                // conversion fails, the error is logged and the URL extra below is still added.
                intent.putExtra("notificationContent", getNotificationContent(remoteMessage));
            } catch (JSONException e) {
                String errorContext = "MyFirebaseMessagingService.showNotification";
                String errorMessage = "error on getting incoming notification content";
                ErrorLogHelper.log(errorContext, errorMessage, e);
            }
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top of its task receives
            // this intent through onNewIntent instead of a new instance being created.
            intent.putExtra("notificationUrl", remoteMessage.getData().get("goTo")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).addCategory(Intent.CATEGORY_LAUNCHER);
        }

        // The same value serves as notification id and PendingIntent request code. PendingIntent
        // matching ignores extras, so distinct request codes keep one notification's goTo extras
        // from being handed to another.
        int mNotificationId = createId(currentTime);
        Log.d("FIREBASEMESSAGINGSERVICE", Integer.toString(mNotificationId));
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_ONE_SHOT, which lets
        // the intent be sent once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, mNotificationId /* Request code */, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, mNotificationId /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }
        NotificationManager mNotificationManager;
        // Before Android O there are no notification channels, so the channel id passed in (the
        // sender from getFrom) only feeds the compat builder. From O on, the default channel named
        // in resources is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_logo).setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("body"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")));
            mNotificationManager =
                    (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(mNotificationId, notificationBuilder.build());
        } else {
            Notification.Builder builder = new Notification.Builder(this, getString(R.string.firebase_default_channel_id))
                    .setAutoCancel(true)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("body")).setSmallIcon(R.drawable.ic_logo)
                    .setContentIntent(pendingIntent).setOngoing(false)
                    .setStyle(new Notification.BigTextStyle().bigText(remoteMessage.getData().get("body")));
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Log.d("FIREBASEMESSAGINGSERVICE", Integer.toString(mNotificationId));
            mNotificationManager.notify(mNotificationId, builder.build());
        }

        // Saving runs after the notification is posted and catches every Throwable, so a failed
        // upload never keeps the notification from appearing.
        saveIncomingNotification(remoteMessage, currentTime);
    }

    /**
     * Sets the platform info cookie, builds a request with the message content, the status
     * "received" and the receive time, and adds user details when stored credentials allow. It
     * then posts the request to the notification endpoint.
     */
    private void saveIncomingNotification(RemoteMessage remoteMessage, Date currentTime) {
        try {
            LoginHelper.setPlatformInfoCookie(this, LoginHelper.setupCookieManager(this));
            UserCredentials userCredentials = PersistentDataStore.getUserCredentials(this);
            JSONObject requestJSON = LoginHelper.buildBaseRequestJSONForSavingIncomingMessage(this, getNotificationContent(remoteMessage), "received", currentTime);
            LoginHelper.addUserInfoIfAvailable(userCredentials, requestJSON);
            RequestHelper.postJSON(null, "/notification/ajaxSaveIncomingNotification", requestJSON);
        } catch (Throwable e) {
            String errorContext = "MyFirebaseMessagingService.showNotification";
            String errorMessage = "error on saving incoming notification";
            ErrorLogHelper.log(errorContext, errorMessage, e);
        }
    }

    /**
     * Converts the data map of string keys and values into a JSON object rendered with two-space
     * indentation. The same text is used for the intent extra and for the server report.
     */
    private static String getNotificationContent(RemoteMessage message) throws JSONException {
        return new JSONObject(message.getData()).toString(2);
    }
}
